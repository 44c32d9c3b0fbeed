/*
 * Versioned record of a piece, a long offset and a short byte payload, read and written in the
 * same order.
 */
package blobs;

import java.nio.ByteBuffer;

public class PieceEntry {

    private Piece piece;
    private long offset;
    private byte[] data;

    private PieceEntry(ByteBuffer buffer) {
        byte v = buffer.get();
        assert v == 1 : "Expected 1, found " + v;
        this.piece = Piece.read(buffer);
        this.offset = buffer.getLong();
        // The length is one signed byte, so a payload must stay within 127 bytes to read back.
        this.data = new byte[buffer.get()];
        buffer.get(this.data);
    }

    public final void writeTo(ByteBuffer buffer) {
        buffer.put((byte)1);
        this.piece.writeTo(buffer);
        buffer.putLong(this.offset);
        buffer.put((byte)this.data.length);
        buffer.put(this.data);
    }

    public static PieceEntry read(ByteBuffer r) {
        return new PieceEntry(r);
    }

}
