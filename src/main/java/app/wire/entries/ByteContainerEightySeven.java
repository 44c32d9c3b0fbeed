/*
 * Wire entry with type tag 87 holding one optional ByteSlice, decoded as the reply in
 * KeyPasswordElement.createResponse. After the BaseEntry fields comes a flag byte, 0 for null and
 * 1 for present, followed by the slice when present. handle delivers the slice to
 * RegistrationHandler.handle.
 */
package app.wire.entries;

import java.nio.ByteBuffer;
import protocol.messages.ByteSlice;
import protocol.messages.RegistrationHandler;

public class ByteContainerEightySeven extends BaseEntry {
    private ByteSlice slice;

    @Override
    public final byte getType() {
        return (byte) 87;
    }

    @Override
    public final void handle(Object handler) {
        ((RegistrationHandler) handler).handle(this.slice);
    }

    public ByteContainerEightySeven(ByteSlice bytes) {
        this.slice = bytes;
    }

    public ByteContainerEightySeven(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;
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
        // The flag written here must match what the buffer constructor reads back; dropping it
        // would shift every later byte by one.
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
