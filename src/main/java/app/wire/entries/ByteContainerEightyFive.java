/*
 * Wire entry with type tag 85 wrapping one optional ByteSlice; it is the reply type that
 * KeyPasswordIntElement.createResponse decodes. Decoding and encoding share one layout: BaseEntry
 * fields, then a flag byte (0 for null, 1 for present) and the slice bytes. handle passes the
 * slice to HeartbeatHandler.elementUpdated.
 */
package app.wire.entries;

import java.nio.ByteBuffer;
import protocol.messages.ByteSlice;
import protocol.messages.HeartbeatHandler;

public class ByteContainerEightyFive extends BaseEntry {
    private ByteSlice slice;

    @Override
    public final byte getType() {
        return (byte) 85;
    }

    @Override
    public final void handle(Object handler) {
        ((HeartbeatHandler) handler).elementUpdated(this.slice);
    }

    public ByteContainerEightyFive(ByteSlice bytes) {
        this.slice = bytes;
    }

    public ByteContainerEightyFive(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;
        // Only a zero flag means absent; any other byte value makes ByteSlice.read consume the
        // bytes that follow.
        if (buffer.get() == (byte) 0) {
            this.slice = null;
        } else {
            this.slice = ByteSlice.read(buffer);
        }
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert buffer != null;
        if (this.slice == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.slice.writeTo(buffer);
        }
    }

    @Override
    public String toString() {
        String ret = super.toString();
        return ((ret + "\t\tbytecontainer0: ") + this.slice) + "\n";
    }
}
