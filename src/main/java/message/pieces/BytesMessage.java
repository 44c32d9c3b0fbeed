/*
 * Reply that carries a byte array which may be null. It is encoded as a presence byte, an int
 * length and then the raw bytes. handle passes the array to a ByteArrayVisitor such as
 * ByteArrayHolder or PieceIdMessage.
 */
package message.pieces;

import app.codec2.Serializer;
import visitor.ByteArrayVisitor;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BytesMessage extends PieceMessage {
    private byte[] bytes;

    @Override
    public final void handle(Object remote) {
        ((ByteArrayVisitor) remote).visitBytes(this.bytes);
    }

    @Override
    public final byte getType() {
        return 11;
    }

    public BytesMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    public BytesMessage(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;

        if (buffer.get() == 0) {
            this.bytes = null;
        } else {
            int length = Serializer.readInt(buffer);
            // The length read from the wire is checked before allocating. A negative length, or
            // one larger than the bytes left, throws BufferUnderflowException; for example, length
            // 10 with 4 bytes remaining fails without allocating.
            if (length < 0 || length > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            this.bytes = new byte[length];
            buffer.get(this.bytes);
        }
    }

    @Override
    public void toBytes(ByteBuffer target) {
        super.toBytes(target);
        assert target != null;

        if (this.bytes == null) {
            target.put((byte) 0);
        } else {
            target.put((byte) 1);
            // The length is written before the bytes so the buffer constructor knows how many to
            // read.
            Serializer.writeInt(this.bytes.length, target);
            target.put(this.bytes);
        }
    }

    @Override
    public String toString() {
        String built = super.toString();
        // Appending a byte array shows its default Object.toString form, not its contents.
        built = new StringBuilder(String.valueOf(built)).append("\t\tbyte0: ").append(this.bytes).append("\n").toString();
        return built;
    }
}
