/*
 * Wraps a buffered RandomAccessFile that is opened only on first use and can be closed at any
 * time. Every read, write and seek goes through open. open reopens a closed handle in read-only or
 * read-write mode and seeks back to the position that close saved, so callers see one continuous
 * file pointer across closes. Opening registers the wrapper with the FilePool, and closing
 * unregisters it.
 */
package app.filecache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Encapsulates lazy opening of a file and transparent re-opening after closing.
 */
public class LazyRandomAccessFile {
	private static final Logger LOG = LoggerFactory.getLogger(LazyRandomAccessFile.class);
	private boolean writable;
	private RandomAccessFile file;
	private final File path; //immutable
	private final FilePool registry;
	/**
	 * Position saved by close; zero until the first close.
	 */
	private long pointer;

	public LazyRandomAccessFile(File path, FilePool registry, boolean writable){
		this.path = path;
		this.registry = registry;
		this.writable = writable;
	}
	
	public final void setLength(long length) throws IOException {
		open().setLength(length);
	}
	
	private RandomAccessFile open() throws IOException{
		RandomAccessFile result = this.file;
		if(result == null){
			result = new BufferedRandomAccessFile(path, writable ? "rw" : "r", registry.getBufferSize());
			// A fresh handle already starts at 0, so the seek is needed only for a saved position.
			if(pointer != 0)
				result.seek(pointer);
			this.file = result;
			registry.register(this);
		}
		return result;
	}
	
	public final void close(){
		RandomAccessFile toClose = this.file;
		if(toClose != null){
			try{
				this.pointer = toClose.getFilePointer(); //restored on the next open
				toClose.close();
			}catch(IOException e){
				//log and continue
				LOG.warn("Could not close "+path, e);
			}finally {
				// The wrapper is unregistered and the handle cleared even when close fails, so the
				// next call opens a new handle.
				registry.unregister(this);
				this.file = null;
			}
		}
	}
	
	public final long length() throws IOException {
		return open().length();
	}
	
	public final void seek(long p) throws IOException {
		open().seek(p);
	}
	
	public final long position() throws IOException {
		return open().getFilePointer();
	}
	
	public final void readFully(byte[] buffer) throws IOException {
		// An empty buffer reads nothing and so does not open the file.
		if(buffer.length != 0){
			open().readFully(buffer);
		}
	}
	
	public final short readShort() throws IOException {
		return open().readShort();
	}
	
	public final long readLong() throws IOException {
		return open().readLong();
	}
	
	public final byte readByte() throws IOException {
		return open().readByte();
	}
	
	public final int readInt() throws IOException {
		return open().readInt();
	}
	
	public final void writeByte(byte b) throws IOException{
		open().writeByte(b);
	}
	
	public final void writeShort(short s) throws IOException{
		open().writeShort(s);
	}
	
	public final void writeInt(int i) throws IOException{
		open().writeInt(i);
	}
	
	public final void writeLong(long l) throws IOException {
		open().writeLong(l);
	}

	public final void write(byte[] data) throws IOException {
		open().write(data);
		
	}

	/**
	 * Returns the same value as position.
	 */
	public final long filePointer() throws IOException {
		return open().getFilePointer();
	}

	@Override
	public String toString() {
		return path.getAbsolutePath();
	}
}
