package ranges;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A range of data at an offset */
public class ByteRange implements Cloneable {
    private  long start;
    private  long end; // Offset of last byte plus 1
    private  byte[] data;

    public ByteRange(long start, long end) {
        assert(end > start);
        this.start = start;
        this.end = end;
    }

    public ByteRange(long start, long end, byte[] data) {
        assert(end > start);
        this.start = start;
        this.end = end;
        this.data = data;
    }

    public final long length() {
        return end-start;
    }

    /**
     * Read a block of data. Must contain at least 1 byte of data at offset.
     * @return The number of bytes copied
     */
    public final int read(long offset, byte buf[], int dstOffset, int size) {
    	assert offset >= start;
    	assert offset < end;
    	// Copies no further than the range end; buf must have room for the result.
    	int numBytes = Math.min(size, (int)(end-offset));
    	// A range without data, as added by fill, reads as zeros from a fresh array on every call.
    	byte[] realData = data==null ? new byte[(int)(end-start)] : data;
        System.arraycopy(realData, (int)(offset - start), buf, dstOffset, numBytes);
        return numBytes;
    }

    public final int readFrom(RandomAccessFile raf, long offset, byte buf[], int dstOffset, int size) throws IOException {
    	assert offset >= start;
    	assert offset < end;
    	int numBytes = (int)Math.min(size, end-offset);
    	// Seeks to the absolute file offset, not one relative to start. The RandomAccessFile
    	// result can be short, or -1 at end of file.
    	raf.seek(offset);
        return raf.read(buf, dstOffset, numBytes);
    }

    /**
     * Example with [10,20): distanceTo(4) is 6, distanceTo(15) is 0, distanceTo(20) is
     * Long.MAX_VALUE, so ranges already passed never count as nearest.
     */
    public final long distanceTo(long offset) {
    	if (start > offset)
    		return start - offset;
    	else if (end <= offset)
    		return Long.MAX_VALUE;
    	else
    		return 0;
    }
    
    /**
     * Get coverage from offset: the number of bytes from offset to the end,
     * or -1 if offset lies before the start.
     * @param offset Offset to retrieve from.
     */
    final long coverageFrom(long offset) {
		// At or past end the result is 0 or negative, so callers test for > 0.
		return offset >= start ? end - offset : -1;
    }

    final public long getEnd() {
        return end;
    }
}
