/*
 * Message of type 5 that carries an optional byte array and delivers it to a BytesListener in
 * handle. The stream constructor and toBytes use the same layout, so bytes written by one can be
 * read back by the other.
 */
package app.device;

import app.codec2.Serializer;
import com.lanladex.device.BytesListener;

public class ByteArrayMessage3 extends BaseMessage {

    @Override
    public final void handle(final Object o) { ((BytesListener)o).onBytes(bytes); }

    @Override
    public final byte getType() { return 5; }

    private byte[] bytes;

    public ByteArrayMessage3(byte[] bytes) { this.bytes = bytes; }

    public ByteArrayMessage3(final java.nio.ByteBuffer stream) {

        super(stream);

        assert(stream != null);

        // Layout is a presence byte (0 means null, any other value means present), then an int
        // length, then that many raw bytes.
        if (stream.get() == 0) bytes = null;
        else {
            final int n = Serializer.readInt(stream);
            // Checks the length before allocating: with 6 bytes left, a length of 10 or of -1
            // throws instead of building an array.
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
