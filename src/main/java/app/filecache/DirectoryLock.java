/*
 * Takes an exclusive file lock on a ".lock" file inside a directory, creating the directory first
 * if needed. The constructor polls tryLock every 100 ms for up to five seconds and fails if the
 * lock is still held. release drops the lock, closes the handle and deletes the file. If the file
 * system reports the lock operation as unsupported, the constructor only prints a warning and the
 * instance holds no lock.
 */
package app.filecache;

import app.solrira.FileException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public final class DirectoryLock{
	private FileLock lock;
	private File lockFile;
	private RandomAccessFile lockFileHandle;
	/*
	 * release() must be called before instance handle is GCed, otherwise we leak locks!
	 */
	
	public DirectoryLock(File directory) throws InterruptedException, FileException{
		this(directory, "");
	}

	private DirectoryLock(File directory, String infix) throws InterruptedException, FileException{
		try{
			// mkdirs also returns false when the directory already exists, so existence is checked
			// instead.
			directory.mkdirs();
			if(!directory.exists())
				throw new FileException("Could not create dir "+directory, directory);
			lockFile = new File(directory, infix+".lock");
			lockFileHandle = new RandomAccessFile(lockFile, "rw");
			try{
				lock = lockFileHandle.getChannel().tryLock();
				long limit = System.currentTimeMillis() + 5000;
				// tryLock returns null while another process holds the lock.
				while(lock == null && System.currentTimeMillis() < limit){
					Thread.sleep(100);
					lock = lockFileHandle.getChannel().tryLock();
				}
				if(lock == null)
					throw new FileException("Could not acquire lock for "+lockFile, lockFile);
			}finally{
				if(lock == null) //someone has it, exit right away
					lockFileHandle.close();
			}
		}catch(OverlappingFileLockException e){
			// Thrown when this JVM already holds an overlapping lock on the same file.
			throw new FileException(e, lockFile);
		}catch(IOException e){
			String msg = e.getMessage();
			if(msg != null && msg.toLowerCase().contains("operation not supported")){
				//filesystems without lock support only produce a warning
				System.out.println("Warning, could not acquire lock: "+e.getMessage());
			}else{
				throw new FileException(e, lockFile);
			}
		}
	}
	
	public final void release() throws FileException {
		try{
			// An instance without a lock, as after the unsupported-operation warning, does nothing
			// here.
			if(lock != null){
				lock.release();
				lockFileHandle.close();
				lockFile.delete();
				lock = null;
			}
		}catch(IOException e){
			throw new FileException(e, lockFile);
		}
	}
}
