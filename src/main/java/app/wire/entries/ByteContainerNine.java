/*
 * Wire entry with type tag 9 carrying one optional ByteSlice, the reply that
 * KeyPairElement.createResponse decodes. The layout is the BaseEntry fields, a 0 or 1 presence
 * flag, then the slice bytes when present. handle gives the slice to
 * PairBindingHandler.handleBinding.
 */
package app.wire.entries;

import java.nio.ByteBuffer;
import protocol.messages.ByteSlice;
import protocol.messages.PairBindingHandler;

public class ByteContainerNine extends BaseEntry {
    private ByteSlice slice;

    @Override
    public final byte getType() {
        return (byte) 9;
    }

    @Override
    public final void handle(Object handler) {
        ((PairBindingHandler) handler).handleBinding(this.slice);
    }

    public ByteContainerNine(ByteSlice bytes) {
        this.slice = bytes;
    }

    public ByteContainerNine(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;
        // Only a zero flag means absent; any other value is treated as present and the slice is
        // read next.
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
