/*
 * DataRecord variant that stores an Adler-32 over the header and data bytes. The checksum sits
 * between the int length and the data, both on disk and in `getSize` (+8). When built in memory it
 * is computed from the content. When read, it is recomputed and compared, and a mismatch throws
 * StorageException.
 */
package app.record;

import java.io.IOException;
import java.util.zip.Adler32;

import app.filecache.LazyRandomAccessFile;
import app.solrira.ProcessingException;
import app.solrira.StorageException;

public final class ChecksumRecord extends DataRecord {


    private long checksum;


    public ChecksumRecord(byte[] key, byte[] val, long prevPos) {
        super(key, val, prevPos);
        this.checksum = adler32(header, data);
    }


    public ChecksumRecord(LazyRandomAccessFile accessor, boolean verify)
            throws IOException, ProcessingException {
        super(accessor, verify);
        // `checksum` was set by the overridden `readLength` during `super()`. It has no field
        // initializer, so that value survives; adding one would overwrite it.
        long actual = adler32(header, data);
        if (actual != checksum) {
            throw new StorageException("Wrong checksum: " + actual + ", " + checksum);
        }
    }


    @Override
    final protected void readLength(LazyRandomAccessFile accessor)
            throws IOException, ProcessingException {
        super.readLength(accessor);
        this.checksum = accessor.readLong();
    }


    @Override
    final protected void writeHeader(LazyRandomAccessFile accessor) throws IOException {
        super.writeHeader(accessor);
        // The write order, length then checksum, must mirror `readLength`.
        accessor.writeLong(checksum);
    }


    @Override
    public final byte getType() {
        return 4;
    }


    @Override
    public final int getSize() {
        return super.getSize() + 8;
    }


    /**
     * The Adler-32 value fits in 32 bits and is returned widened to a long.
     */
    private static long adler32(byte[] key, byte[] value) {
        Adler32 adler = new Adler32();
        adler.update(key);
        adler.update(value);
        return adler.getValue();
    }
}
