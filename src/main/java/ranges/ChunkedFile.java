/*
 * Presents a file as a ByteRangeList in which the gaps between the given data ranges are filled
 * with empty ranges, and reads through whichever range holds an offset. Most methods are
 * synchronized on the instance; readableEnd is volatile, so getReadableEnd reads it without the
 * lock.
 */
package ranges;

import java.io.IOException;

public class ChunkedFile {
    protected ByteRangeList ranges;
    protected long length;
    protected int blockSize;
    protected volatile long readableEnd;

    public ChunkedFile(long fileRangeStart, long readableEnd, long length, int blockSize, RangeData... rangeData) {
        // Gaps from fileRangeStart up to readableEnd are filled before construction, so every
        // offset in that span maps to a range.
        this(readableEnd, length, blockSize, new ByteRangeList(rangeData).fill(fileRangeStart, readableEnd));
    }

    private ChunkedFile(long readableEnd, long length, int blockSize, ByteRangeList ranges) {
        this.ranges = ranges;
        this.blockSize = blockSize;
        this.length = length;
        // readableEnd never ends below the furthest range end, so ranges ending at 500 with
        // readableEnd 300 give 500.
        this.readableEnd = Math.max(ranges.maxEnd(), readableEnd);
    }

    /** Distance from offset to the next range; 0 inside a range, -1 if no range lies at or after offset */
    public final synchronized long bytesAvailableAt(long offset) {
    	long result = ranges.distanceTo(offset);
    	if (result == Long.MAX_VALUE)
    		return -1;
    	return result;
    }

    public final synchronized int read(long offset, byte[] dst, int dstOfs, int numBytes) throws IOException {
        if (numBytes <= 0)
            return 0;
        ByteRange range = ranges.rangeAt(offset);
        // An offset outside every range yields 0 bytes instead of an exception.
        if (range == null)
            return 0;
        return readRange(offset, dst, dstOfs, numBytes, range);
    }

    /**
     * Subclasses override this to read from another source, while the base reads the range's
     * in-memory bytes.
     */
    protected int readRange(long offset, byte[] dst, int dstOfs, int numBytes, ByteRange range) throws IOException {
        return range.read(offset, dst, dstOfs, numBytes);
    }

    public final synchronized int getBlockSize() {
        return blockSize;
    }

    public final long getReadableEnd() {
        return readableEnd;
    }

    public final synchronized long getRangeSize() {
        return ranges.totalSize();
    }

    public final synchronized long getLength() {
        // A negative length is reported as 0.
        return Math.max(0, length);
    }
}
