/*
 * Wire entry with type tag 7 wrapping an optional ByteSlice, which
 * KeyPairIntElement.createResponse decodes as its reply. The BaseEntry fields come first, then a
 * presence flag byte (0 null, 1 present) and the slice. handle passes the slice to
 * AcknowledgementHandler.elementRemoved.
 */
package app.wire.entries;

import java.nio.ByteBuffer;
import protocol.messages.AcknowledgementHandler;
import protocol.messages.ByteSlice;

public class ByteContainerSeven extends BaseEntry {
    private ByteSlice slice;

    @Override
    public final byte getType() {
        return (byte) 7;
    }

    @Override
    public final void handle(Object handler) {
        ((AcknowledgementHandler) handler).elementRemoved(this.slice);
    }

    public ByteContainerSeven(ByteSlice bytes) {
        this.slice = bytes;
    }

    public ByteContainerSeven(ByteBuffer buffer) {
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
        // This order of flag then slice bytes must stay in step with the buffer constructor, or
        // decoding would misread the slice.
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
