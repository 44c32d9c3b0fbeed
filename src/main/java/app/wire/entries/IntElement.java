/*
 * Wire entry with type tag 65 carrying a single int, the reply that SingleKeyElement decodes. The
 * int follows the BaseEntry fields with no presence flag, since a primitive cannot be null, and
 * handle passes it to TimeSyncHandler.
 */
package app.wire.entries;

import app.codec2.Serializer;
import java.nio.ByteBuffer;
import protocol.messages.TimeSyncHandler;

public class IntElement extends BaseEntry {
    private int int0;

    @Override
    public final byte getType() {
        return (byte) 65;
    }

    @Override
    public final void handle(Object handler) {
        ((TimeSyncHandler) handler).handle(this.int0);
    }

    public IntElement(int i) {
        this.int0 = i;
    }

    public IntElement(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;
        this.int0 = Serializer.readInt(buffer);
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert buffer != null;
        // The int is written after the base fields, matching the read order in the buffer
        // constructor.
        Serializer.writeInt(this.int0, buffer);
    }

    @Override
    public String toString() {
        String ret = super.toString();
        return new StringBuilder(String.valueOf(ret)).append("\t\tint0: ").append(this.int0).append("\n").toString();
    }
}
