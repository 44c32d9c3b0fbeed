/*
 * Message of type 31 that carries an optional byte array and delivers it to a PayloadListener in
 * handle. It uses the same layout as the other byte-array messages: a presence byte, then for a
 * present array an int length followed by the raw bytes, read and written in that order.
 */
package app.device;

import app.codec2.Serializer;
import com.lanladex.device.PayloadListener;

public class ByteArrayPayloadMessage extends BaseMessage {

    @Override
    public final void handle(final Object o) { ((PayloadListener)o).onPayload(bytes); }

    @Override
    public final byte getType() { return 31; }

    private byte[] bytes;

    public ByteArrayPayloadMessage(byte[] bytes) { this.bytes = bytes; }

    public ByteArrayPayloadMessage(final java.nio.ByteBuffer stream) {

        super(stream);

        assert(stream != null);

        if (stream.get() == 0) bytes = null;
        else {
            final int n = Serializer.readInt(stream);
            // A negative length, or one above stream.remaining(), is rejected before new byte[n],
            // so a bad length cannot cause a large allocation.
            if (n < 0 || n > stream.remaining()) throw new java.nio.BufferUnderflowException();
            bytes = new byte[n];
            stream.get(bytes);
        }
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        // An empty array still writes presence 1 and length 0, which reads back as an empty array
        // rather than null.
        if (bytes == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            final int n = bytes.length;
            Serializer.writeInt(n, stream);
            stream.put(bytes);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "byte0" + ": " + bytes + "\n";
        return s;
    }
}
