/*
 * Adapts an IFileIO file handle to a java.io.InputStream: the constructor opens the URI for
 * reading, reads fetch bytes at a tracked position, and close releases the handle. The file size
 * is given by the caller and never queried, so end of stream comes when pos reaches fileSize or
 * the service throws EndOfFileException. Each RoofException becomes an IOException with the
 * original as cause, and an interrupted call restores the thread's interrupt flag first.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.exception.InterruptedException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.exception.TimeoutException;
import com.lanladex.roof.fileio.exceptions.EndOfFileException;
import flags.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * An {@link InputStream} for files accessed through {@link IFileIO}.
 * */
public class FileIOInputStream extends InputStream {
	
	private static final Logger log = LoggerFactory.getLogger(FileIOInputStream.class);
	
	/**
	 * Shifting by 10 multiplies by 1024: 100 << 10 = 102400 bytes, or 32768 in slow mode.
	 */
	public static final int MAX_READ_SIZE =  (Flags.slowMode ? 32 : 100) << 10;
	/**
	 * Offset of the next byte to read, advanced by read and skip.
	 */
	private long pos = 0;
	private final IFileIO fileIO;
	private final long fileSize;
	private int fileHandle ;
	private final int readTimeout;
	/**
	 * One-byte buffer reused by read(); the synchronized block keeps two concurrent single-byte
	 * reads from sharing it mid-call.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(1);

	/**
	 * Constructor creates a new FileIOInputStream.
	 * @param fileIO IFileIO implementation.
	 * @param filesize Size of the source file.
	 * @param srcURI URI of the file to read.
	 * @param readTimeout Timeout to use during reading data from the file.
	 * */
	public FileIOInputStream(IFileIO fileIO, long filesize, String srcURI, int readTimeout) throws IOException {
		this.fileIO = fileIO;
		this.fileSize = filesize;
		this.readTimeout = readTimeout;
		try {
			this.fileHandle=fileIO.open(srcURI, ModeOpen.READ);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw createIOException(e);
		} catch (RoofException e) { throw createIOException(e);
		}
	}


	@Override
	public int read() throws IOException {
		int res= -1;
		if (pos<fileSize) {
			try {
				synchronized (buffer) {
					((Buffer) buffer).clear();
					// A position still at 0 after this call means no byte arrived, so -1 is
					// returned and pos stays put.
					fileIO.read(fileHandle, pos, 1, readTimeout, buffer);
					if(buffer.position()>0) {
						pos++;
						res = buffer.get(0) &0xFF;
					}
				}
			} catch(EndOfFileException e) {
				// ignore
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw createIOException(e);
			} catch (RoofException e) { throw createIOException(e);
			}
		}
		return res;
	}


	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("" + 
					fileHandle + " read offset:" + off + " len:" + len + " pos:" + pos + " filesize:" + fileSize);
		}
		int read = -1;
		if (pos<fileSize) {
			try {
				ByteBuffer data = ByteBuffer.wrap(b, off, len);
				// Requests no more than the bytes left, e.g. len 4096 with fileSize 1000 and pos
				// 900 asks for 100.
				fileIO.read(fileHandle, pos, (int)Math.min(len, fileSize-pos), readTimeout, data);
				((Buffer) data).flip();
				// After flip the limit is where the read stopped; wrap started at off, so
				// subtracting off gives the byte count, e.g. off 10 and limit 110 give 100.
				read = data.limit() - off;
				pos += read;
			} catch(EndOfFileException e) {
				// ignore and return -1 to indicate end of file
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw createIOException(e);
			} catch (RoofException e) {
				log.debug("read failed " + fileHandle + " pos " + pos + " len " + len);
				throw createIOException(e);
			}
		}
		return read;
	}


	@Override
	public void close() throws IOException {
		try {
			fileIO.close(fileHandle);
			try {
				// Timeout 0 is passed here and to destroy below; a TimeoutException while waiting
				// is rethrown as an IOException.
				fileIO.waitForSynchronized(fileHandle, 0);
			} catch (TimeoutException e) {
				throw createIOException(e);
			}
			fileIO.destroy(fileHandle, 0);
		} catch (InterruptedException e) { 
			Thread.currentThread().interrupt();
			throw createIOException(e);
		} catch (RoofException e) { throw createIOException(e);
		}
	}


	@Override
	public int available() {
		// clamp so files larger than 2 GB do not overflow to a negative count
		return (int) Math.min(fileSize-pos, Integer.MAX_VALUE);
	}


	@Override
	public long skip(long n) {
		// Caps the skip at the bytes left and makes no service call, e.g. n 500 with 300 remaining
		// moves pos by 300.
		long skip = Math.min(n, fileSize-pos);
		pos += skip;
		return skip;
	}
	
	
	private static IOException createIOException(Exception e) {
		IOException ioe = new IOException("creating/reading stream failed.");
		ioe.initCause(e);
		return ioe;
	}

}
