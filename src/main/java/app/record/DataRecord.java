/*
 * Record that carries a value after the base record fields. On disk that is an int length, then
 * the data bytes. Subclasses can add fields after the length by overriding `readLength` and
 * `writeHeader`. Type code 1; the size adds 4 bytes plus the value length.
 */
package app.record;

import java.io.IOException;

import app.filecache.LazyRandomAccessFile;
import app.solrira.ProcessingException;

public class DataRecord extends Record {


    public byte[] data;
    /**
     * Set from the value or from the file; `getSize` uses it.
     */
    private int dataLength;


    public DataRecord(byte[] key, byte[] value, long prevPos) {
        super(key, prevPos);
        this.data = value;
        this.dataLength = value.length;
    }


    public DataRecord(LazyRandomAccessFile accessor, boolean verify)
            throws IOException, ProcessingException {
        super(accessor, verify);
        // This overridable call runs during construction, and ChecksumRecord relies on it to read
        // its checksum.
        readLength(accessor);
        this.data = new byte[dataLength];
        if (dataLength > 0) {
            accessor.readFully(data);
        }
    }


    protected void readLength(LazyRandomAccessFile accessor)
            throws IOException, ProcessingException {
        this.dataLength = accessor.readInt();
        // The whole file length serves as an upper bound, so an invalid value such as -5 or one
        // larger than the file is rejected before allocation.
        if (dataLength < 0 | dataLength > accessor.length()) {
            throw new ProcessingException("Invalid AddEntry length: "
                    + dataLength + ", " + accessor.position() + ", "
                    + accessor.length());
        }
    }


    @Override
    public final void writeTo(LazyRandomAccessFile accessor) throws IOException {
        // The order, base fields then header then data, must match the reading constructor.
        super.writeTo(accessor);
        writeHeader(accessor);
        accessor.write(data);
    }


    protected void writeHeader(LazyRandomAccessFile accessor) throws IOException {
        accessor.writeInt(data.length);
    }


    /** Whether this record holds value. */
    public final boolean matches(byte[] value) {
        // Compares contents with `Arrays.equals`, which treats two nulls as equal.
        return java.util.Arrays.equals(data, value);
    }


    @Override
    public byte getType() {
        return 1;
    }


    @Override
    public int getSize() {
        return super.getSize() + dataLength + 4;
    }

}
