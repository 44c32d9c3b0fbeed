package download;

import app.item.FileContent;
import app.jobs.JobStopReason;
import app.piece2.Priority;
import flags.Flags;
import jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import upload.error.UnavailableUploadException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeoutException;

/**
 * InputStream implementation that directly reads from a given remote file
 */
public class RemoteFileInputStream extends InputStream {
	
	public RemoteFileInputStream(FileContent file, boolean keepTransferAlive) throws IOException {
		this(file, Priority.DEFAULT, keepTransferAlive);
	}
	
	public RemoteFileInputStream(FileContent file, Priority priority, boolean keepTransferAlive) throws IOException {
		this.file = file;
		this.file.flush();
		this.position = 0;
		// The one-element array is passed into file.read, and handles[0] is then read as the
		// download job for timeout handling and abortTransfer.
		this.handles = new Job[1];
		this.priority = priority;
		this.keepTransferAlive = keepTransferAlive;
	}

	@Override
	public int read() throws IOException
	{
		try {
			for(;;) {
				try {
					int nrRead;
					if(position < file.getSize()) {
						byte[] buffer = new byte[1];
						// The current offset is passed, and position moves on by one only after the
						// read returns.
						nrRead = file.read(handles, buffer, 0, buffer.length, position, priority);
						position++;
						assert nrRead>=0 : nrRead;
						// The byte is masked to 0..255 so a data byte is never confused with -1,
						// end of stream.
						return buffer[0] & 0xFF;
					} else {
						return -1;
					}
				} catch (UnavailableUploadException e) {
					// Retry after a pause only if the transfer is kept alive
					if(!keepTransferAlive)
						throw (IOException) new IOException().initCause(e);
					// Waits 10 seconds between retries, with no limit on the number of retries.
					Thread.sleep(10000);
				} catch (TimeoutException e) {
					// If the download is running, we continue waiting
					Job job = handles[0];
					// A timeout is fatal when no job exists or the job has finished; otherwise the
					// loop waits again.
					if(job==null || job.getStatus().isDone()) {
						throw (IOException) new IOException(e.getMessage()).initCause(e);
					}
					if(!keepTransferAlive) {
						job.getStatus();
						if(JobStopReason.FORCED_BECAUSE_OFFLINE == null) {
							throw (IOException) new IOException(e.getMessage()).initCause(e);
						}
					}
				}
			}
		} catch (InterruptedException e) {
			InterruptedIOException ie = new InterruptedIOException();
			ie.initCause(e);
			// In slow mode an interrupt is logged and reported as end of stream instead of being
			// thrown.
			if(Flags.slowMode) {
				LOG.warn("", ie);
				return -1;
			} else {
				throw ie;
			}
		}
	}
	
	@Override
	public int read(byte[] b, final int off, final int len) throws IOException 
	{
		try {
			int result = -1;
			int timeouts = 0;
			// result stays -1 when position is at or past the size, which signals end of stream.
			for(;;) {
				try {
					if(position < file.getSize())
						result = file.read(handles, b, off, len, position, priority);
					if(result!=-1) {
						position += result;
					}
					break;
				} catch (UnavailableUploadException e) {
					// Retry after a pause only if the transfer is kept alive
					if(!keepTransferAlive)
						throw (IOException) new IOException(e.getMessage()).initCause(e);
					Thread.sleep(10000);
				} catch (TimeoutException e) {
					// If the download is running, we continue waiting
					Job job = handles[0];
					timeouts++;
					// Up to three timeouts are tolerated; the fourth one throws.
					if(job==null || job.getStatus().isDone() || timeouts>3) {
						throw (IOException) new IOException(e.getMessage()).initCause(e);
					} else {
						LOG.info(
								("Timeout while reading file (" + timeouts + "), waiting longer, download state: " + job + ", " + job), 
								new StringBuilder(String.valueOf(job.getName())).append(", urgency: ").append(priority).append(", offset: ").append(off).append(", length: ").append(len).toString());
					}
				}
			}
			return result;
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	@Override
	public long skip(final long n) {
		// Clamped to the remaining bytes, so skip never moves position past the size.
		long nrSkipped = Math.min(n, file.getSize()-position);
		position += nrSkipped;
		return nrSkipped;
	}
	
	@Override
	public int available() {
		return (int) (file.getSize()-position);
	}
	
	@Override
	public void close() throws IOException {
		// Closing commits the transfer. Stopping the job is done separately through abortTransfer.
		file.commitTransfer();
	}
	
	public final void abortTransfer() throws IOException, InterruptedException {
		Job job = handles[0];
		if(job!=null) {
			// Only acts when a download job has been recorded in handles[0].
			job.execute();
		}
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(RemoteFileInputStream.class);
	
	private FileContent file;
	private long position;
	
	// Handle for downloading the remote file
	private Job[] handles;
	
	// Priority for downloads
	private Priority priority;
	
	// If false, a read fails as soon as the upload is unavailable instead of retrying
	private boolean keepTransferAlive;
	
}
