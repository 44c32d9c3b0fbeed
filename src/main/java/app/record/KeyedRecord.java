/*
 * Reads a record in a chunked layout: an 8-byte previous position, a 2-byte key length, the key, a
 * type byte and a 4-byte value length, then the value in checksummed chunks. Each field is
 * validated, and the whole encoded value must fit in the file before any chunk is read. `cursor`
 * counts the bytes consumed.
 */
package app.record;

import java.io.EOFException;
import java.io.IOException;

import app.filecache.LazyRandomAccessFile;
import app.solrira.ProcessingException;

public final class KeyedRecord {


    byte[] value;
    byte[] key;
    byte type;
    long prevPosition;
    private int cursor;
    private final int length;


    public KeyedRecord(LazyRandomAccessFile accessor)
            throws IOException, ProcessingException {

        this.prevPosition = accessor.readLong();
        // -1 is accepted; anything lower is rejected.
        if (prevPosition < -1) {
            throw new ProcessingException("Invalid prev pos: " + prevPosition + ", "
                + accessor.position() + ", " + accessor.length());
        }

        // `readShort` is signed, so a stored length above 32767 reads as negative and is rejected.
        int keyLen = accessor.readShort();
        if (keyLen < 0) {
            throw new ProcessingException("Invalid Key length: " + keyLen + ", "
                + accessor.position() + ", " + accessor.length());
        }
        this.key = new byte[keyLen];
        accessor.readFully(key);

        this.type = accessor.readByte();
        this.length = accessor.readInt();
        // 15 fixed bytes plus the key; for example, a 5-byte key gives 20.
        this.cursor = 8 + 2 + keyLen + 1 + 4;

        if (length < 0) {
            throw new ProcessingException("invalid length");
        }
        // A file too short for the value throws EOFException instead of ProcessingException.
        if (accessor.length() < accessor.position() + Chunk.encodedSize(length)) {
            throw new EOFException();
        }
        this.value = readChunks(accessor);
    }


    private byte[] readChunks(LazyRandomAccessFile accessor)
            throws IOException, ProcessingException {

        byte[] bytes = new byte[length];
        if (length > 0) {
            int offset = 0;
            do {

                // For example, a length of 70000 reads a 65536-byte chunk and then a 4464-byte
                // chunk, and `cursor` grows by 65544 and then by 4472.
                Chunk chunk = new Chunk(accessor, Chunk.chunkLength(length, offset));
                cursor += chunk.getEncodedSize();

                byte[] b = chunk.getData();
                System.arraycopy(b, 0, bytes, offset, b.length);
                offset += b.length;

            } while (offset < length);
        }
        return bytes;
    }
}
