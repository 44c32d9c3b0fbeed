/*
 * Layers a read buffer over RandomAccessFile: reads are served from an in-memory window, and
 * writes and seeks keep the logical file pointer consistent with it. The buffer holds file bytes
 * up to the real file pointer; `position` is the next unread byte in it and `limit` is the count
 * of valid bytes. The logical pointer is therefore the real pointer minus the `limit - position`
 * unread bytes. Each write first calls `flushBuffer`, which moves the real pointer back to the
 * logical position and empties the buffer, so the bytes land where reading stopped.
 */
package app.filecache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedRandomAccessFile extends RandomAccessFile {


    /**
     * Holds the most recently read window of the file; its length fixes the refill size and the
     * threshold for unbuffered reads.
     */
    private final byte[] buffer;
    /**
     * Index of the next unread byte in the buffer; it is always within 0..limit.
     */
    private int position;
    /**
     * Number of valid bytes in the buffer; 0 means the buffer is empty.
     */
    private int limit;


    public BufferedRandomAccessFile(File file, String mode, int buf)
            throws FileNotFoundException {
        super(file, mode);
        this.buffer = new byte[buf];
        this.position = 0;
        this.limit = 0;
    }


    @Override
    public int read() throws IOException {
        // Masking with 0xFF gives 0..255, so -1 can mean only end of file. An empty buffer is
        // refilled once and the read retried.
        return position < limit ? (buffer[position++] & 0xFF)
                : fillBuffer() ? read() : -1;
    }


    /**
     * Returns false at end of file and leaves the old (consumed) state in place. On success the
     * window restarts at index 0.
     */
    private boolean fillBuffer() throws IOException {
        boolean filled = false;
        final int n = super.read(buffer);
        if (n != -1) {
            assert n > 0;
            limit = n;
            position = 0;
            filled = true;
        }
        return filled;
    }


    @Override
    public int read(byte[] destination, int offset, int length) throws IOException {
        if (position < limit) {
            // Postcondition: limit - position > 0
            final int n = Math.min(length, limit - position);
            System.arraycopy(buffer, position, destination, offset, n);
            position += n;
            return n;
        } else {
            // Optimization: read from file directly
            if (length >= buffer.length) {
                // The buffer is empty here, so the real file pointer equals the logical one and a
                // direct read stays consistent.
                return super.read(destination, offset, length);
            }
            // Try to fill buffer
            else if (fillBuffer()) {
                // Copy from buffer
                return read(destination, offset, length);
            }
            // No more data
            return -1;
        }
    }


    @Override
    public int read(byte[] destination) throws IOException {
        return read(destination, 0, destination.length);
    }


    @Override
    public void write(int b) throws IOException {
        this.flushBuffer();
        super.write(b);
    }


    @Override
    public void write(byte[] buffer) throws IOException {
        this.flushBuffer();
        super.write(buffer);
    }


    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        this.flushBuffer();
        super.write(buffer, offset, length);
    }


    private void flushBuffer() throws IOException {
        if (position > 0 || limit > 0) {
            // Rewinds the real pointer past the unread bytes. For example, real pointer 8192,
            // limit 8192 and position 100 gives a seek to 100.
            super.seek(getFilePointer());
            position = 0;
            limit = 0;
        }
    }


    @Override
    public long getFilePointer() throws IOException {
        long l = super.getFilePointer();
        // For example, real pointer 8192, limit 8192 and position 100 gives logical position 100.
        return l + position - limit;
    }


    @Override
    public void seek(long pos) throws IOException {
        // `n` is `pos` measured from the file offset where the buffer starts (real pointer minus
        // limit). For example, real pointer 8192, limit 8192 and pos 4096 gives n = 4096. A target
        // inside the window moves only the index; anything else, including n == limit, seeks for
        // real and drops the buffer.
        long n = pos - super.getFilePointer() + limit;
        if (n >= 0 && n < limit) {
            position = (int) n;
        } else {
            super.seek(pos);
            position = 0;
            limit = 0;
        }
    }
}
