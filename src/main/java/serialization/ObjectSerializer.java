/*
 * Codec for Encodable messages whose encoding begins with a short type id. Encoding runs the
 * message's toBytes through a GrowableBuffer via ObjectWriter and copies out the written bytes.
 * Decoding peeks at the id, asks MessageFactory for an instance of that type, and lets that
 * instance read the whole encoding.
 */
package serialization;

import app.common.GrowableBuffer;
import app.serial.reader.MessageFactory;
import codec4.Encodable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.cache.codec.Codec;

public class ObjectSerializer implements Codec {

    /**
     * Per-instance buffer handed to every serialize call.
     */
    private GrowableBuffer pool = new GrowableBuffer(4096);

    @Override
    public final Object decode(byte[] buffer, int offset) {
        if (buffer == null)
            return null;

        // Everything from offset to the end of the array is treated as one encoding.
        int length = buffer.length - offset;
        return readObject(ByteBuffer.wrap(buffer, offset, length));
    }

    @Override
    public final byte[] encode(Object o) {
        return serialize((Encodable) o);
    }

    public static void writeObject(Object obj, ByteBuffer out) {
        int startPos = out.position();
        Encodable codable = (Encodable) obj;
        codable.toBytes(out);

        // Each encoding must start with a short equal to getTypeId; this is checked only when
        // assertions are enabled.
        assert out.getShort(startPos) == codable.getTypeId();
    }

    public static Encodable readObject(ByteBuffer in) {
        // the type id is peeked without consuming it
        short type = in.getShort(in.position());
        Encodable codable = MessageFactory.getFactory(type);
        // readFrom therefore starts at the type id, which matches what toBytes wrote first.
        codable.readFrom(in);
        return codable;
    }

    public static Encodable fromBytes(byte[] buffer) {
        if (buffer == null)
            return null;
        else
            return readObject(ByteBuffer.wrap(buffer));
    }

    public final byte[] serialize(Encodable codable) {

        ByteBuffer buffer = pool.encodeWithGrowth(new ObjectWriter(this, codable), null);

        ((Buffer) buffer).flip();
        // After flip, remaining() is the number of bytes written, so the copy holds exactly the
        // encoding and none of the buffer's unused capacity.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

}
