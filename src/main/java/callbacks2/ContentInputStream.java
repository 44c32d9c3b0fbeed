/*
 * Adapts an AbstractContent to an InputStream, reading sequentially from offset zero with a
 * 60-second patience per content read and the default priority. A timeout is retried as long as
 * the content reports a transfer job that is still running. Other timeouts, an unavailable upload
 * and an interrupt become IOExceptions. The content is opened in the constructor, so close() must
 * be called to release it.
 */
package callbacks2;

import app.access.KeyPair;

import app.piece2.Priority;

import app.security.SymmetricKey;

import jobs.Job;

import upload.error.UnavailableUploadException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeoutException;

/*
 * Reads a content from its start. The content is opened on construction;
 * call close() to release it again.
 */
public class ContentInputStream extends InputStream {
    private static final Logger log = LoggerFactory.getLogger(ContentInputStream.class);

    private final AbstractContent content;

    private long position;
    private final SymmetricKey context;
    private final KeyPair source;
    private final int readTimeout;

    public ContentInputStream(AbstractContent content, KeyPair source) throws IOException {
        this(content, source, (byte) 0);
    }

    private ContentInputStream(AbstractContent content, KeyPair source, byte context) throws IOException {
        this.content = content;
        // The key is fixed to null whatever the byte argument holds.
        this.context = null; // no arbitrary encoding contexts
        // A null source falls back to Job.ROOT.
        this.source = source == null ? Job.ROOT : source;
        this.content.open();
        this.position = 0L;
        this.readTimeout = 60000;
    }

    @Override public int read() throws IOException {
        byte[] buffer = new byte[1];
        int result;
        // At or past the end, returns -1 without calling the content.
        if (this.position < this.length()) {
            this.read(buffer);
            result = buffer[0] & 0xFF;
        }
        else {
            result = -1;
        }
        return result;
    }

    private long length() {
        // The key is always null in this class, so this returns the content's own size.
        return this.context == null ? this.content.getSize() : this.content.getDescriptor().getSize();
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = -1;
        while (true) {
            Job[] link = new Job[1];
            try {
                long size = this.length();
                if (this.position < size) {
                    // Clamped to what is left. Example: with size 100, position 90 and length 50,
                    // at most 10 bytes are read.
                    int actualLength = (int) Math.min(size - this.position, length);
                    result = this.content.read(link, this.source, this.context, buffer, this.position, offset, actualLength, this.readTimeout, Priority.DEFAULT);
                    if (result != -1) {
                        this.position += result;
                    }
                }
                // A position at or past the size leaves result at -1.
                break;
            }
            catch (UnavailableUploadException e) {
                throw (IOException) new IOException(e.getMessage()).initCause(e);
            }
            catch (TimeoutException e) {
                // Waiting again only helps while the job reported by the read is still running.
                // With no job, or a finished one, the timeout becomes an IOException.
                if (link[0] == null || link[0].getStatus().isDone()) {
                    String message = e.getMessage();
                    throw (IOException) new IOException(message).initCause(e);
                }
                log.warn("Timeout while reading file, waiting longer, download state: {}, {}", link[0], link[0].getName());
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        return result;
    }

    @Override public long skip(long maximum) {
        // Stops at the content length, so skip never moves past the end.
        long skipLength = Math.min(maximum, this.length() - this.position);
        this.position += skipLength;
        return skipLength;
    }

    @Override public int available() {
        // Counts every byte up to the end, whether or not it is local yet.
        return (int) (this.length() - this.position);
    }

    @Override public void close() throws IOException {
        this.content.close();
    }

}
