package app.record;

import app.filecache.LazyRandomAccessFile;
import app.solrira.ProcessingException;
import app.solrira.RangeException;
import app.solrira.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An entry of a data file: a type byte, then the header (the key's length, the key and the offset
 * of the previous record with the same hash, -1 for none), then what the subclass adds.
 */
public abstract class Record {

    public byte[] key;

    /** Offset of the previous record with the same hash, or -1. */
    public long prevOffset;

    /** The header bytes as written: key length, key, previous offset. */
    public byte[] header;

    protected Record(byte[] key, long prevPos) {
        this.key = key;
        this.prevOffset = prevPos;
        this.header = encodeHeader(key, prevPos);
    }

    /** Reads the header; the type byte was read by {@link #read}. */
    protected Record(LazyRandomAccessFile accessor, boolean verify) throws IOException, ProcessingException {
        int keyLength = accessor.readInt();
        if (keyLength < 0 || (verify && keyLength > accessor.length())) {
            throw new ProcessingException("Invalid key length: " + keyLength + ", " + accessor.position());
        }
        this.key = new byte[keyLength];
        accessor.readFully(key);
        this.prevOffset = accessor.readLong();
        this.header = encodeHeader(key, prevOffset);
    }

    private static byte[] encodeHeader(byte[] key, long prevPos) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(key.length + 12);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(key.length);
            out.write(key);
            out.writeLong(prevPos);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads the record at the accessor's position; fails with RangeException when it is longer than maxLength. */
    public static Record read(LazyRandomAccessFile accessor, long maxLength) throws IOException, ProcessingException, RangeException {
        long start = accessor.filePointer();
        byte type = accessor.readByte();
        Record record;
        switch (type) {
            case 1:
                record = new DataRecord(accessor, true);
                break;
            case 2:
                record = new HeaderRecord(accessor, true);
                break;
            case 4:
                record = new ChecksumRecord(accessor, true);
                break;
            default:
                throw new StorageException("Unknown record type " + type + " at " + start);
        }
        if (accessor.filePointer() - start > maxLength) {
            throw new RangeException(accessor.filePointer() - start, maxLength);
        }
        return record;
    }

    public void writeTo(LazyRandomAccessFile accessor) throws IOException {
        accessor.writeByte(getType());
        accessor.write(header);
    }

    public abstract byte getType();

    /** The bytes writeTo writes. */
    public int getSize() {
        return 1 + header.length;
    }

    public final boolean matchesKey(byte[] other) {
        return Arrays.equals(key, other);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " key " + Arrays.toString(key) + ", prev " + prevOffset;
    }
}
