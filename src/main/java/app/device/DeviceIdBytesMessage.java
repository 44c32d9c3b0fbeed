/*
 * Message of type 9 that carries an optional byte array and delivers it to a ByteArrayListener in
 * handle. The stream constructor reads a presence byte and, for a present array, an int length and
 * that many bytes, which is the same order that toBytes writes them.
 */
package app.device;

import app.codec2.Serializer;
import com.lanladex.device.ByteArrayListener;

public class DeviceIdBytesMessage extends BaseMessage {

    @Override
    public final void handle(final Object o) { ((ByteArrayListener)o).onByteArray(bytes); }

    @Override
    public final byte getType() { return 9; }

    private byte[] bytes;

    public DeviceIdBytesMessage(byte[] bytes) { this.bytes = bytes; }

    public DeviceIdBytesMessage(final java.nio.ByteBuffer stream) {

        super(stream);

        assert(stream != null);

        if (stream.get() == 0) bytes = null;
        else {
            final int n = Serializer.readInt(stream);
            // Guards against corrupt input: n must lie between 0 and the bytes remaining, else
            // BufferUnderflowException is thrown.
            if (n < 0 || n > stream.remaining()) throw new java.nio.BufferUnderflowException();
            bytes = new byte[n];
            stream.get(bytes);
        }
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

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
