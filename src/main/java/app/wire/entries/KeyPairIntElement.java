/*
 * Request record with type tag 6 that sends two element keys plus an int and expects a
 * ByteContainerSeven in reply. createResponse decodes the reply, and because the record implements
 * AcknowledgementHandler, handing it to the reply's handle lands in elementRemoved, which stores a
 * new ByteContainerSeven over the same slice. The partition key is built from the first key alone.
 * readError turns code 1802 into ElementDeletedException and 1801 into
 * ElementNeverExistedException, and defers every other code to BaseRecord.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.codec2.Serializer;
import errors.ElementDeletedException;
import errors.ElementNeverExistedException;
import java.nio.ByteBuffer;
import protocol.messages.AcknowledgementHandler;
import protocol.messages.ByteSlice;
import rpc.errors.RemoteException;

public class KeyPairIntElement extends BaseRecord implements AcknowledgementHandler {
    private ByteContainerSeven bytes;
    private ElementKey elementKey1;
    private ElementKey elementKey2;
    private int int3;

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.elementKey1);
    }

    @Override
    public final byte getType() {
        return (byte) 6;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void elementRemoved(ByteSlice slice) {
        // Replaces any earlier reply; a null slice is kept as is and would be written back with a
        // 0 flag.
        this.bytes = new ByteContainerSeven(slice);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        // Peek at the error code without advancing the buffer
        short type = buffer.getShort(buffer.position());
        if (1802 == type) {
            return new ElementDeletedException(buffer);
        }
        if (1801 == type) {
            return new ElementNeverExistedException(buffer);
        }
        return super.readError(buffer);
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new ByteContainerSeven(buffer);
    }

    public KeyPairIntElement(ElementKey elementKey1, ElementKey elementKey2, int int3) {
        this.elementKey1 = elementKey1;
        this.elementKey2 = elementKey2;
        this.int3 = int3;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        // The base fields are written first, so BaseRecord's header precedes this record's
        // payload.
        super.toBytes(buffer);
        assert buffer != null;
        if (this.elementKey1 == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.elementKey1.write(buffer);
        }
        if (this.elementKey2 == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.elementKey2.write(buffer);
        }
        // The int goes last with no presence flag, after both flagged keys; with two present keys
        // the layout is the base fields, 1, key1, 1, key2, then int3.
        Serializer.writeInt(this.int3, buffer);
    }

    @Override
    public String toString() {
        String ret = super.toString();
        ret = new StringBuilder(String.valueOf(ret)).append("\t\telementkey1: ").append(this.elementKey1).append("\n").toString();
        ret = new StringBuilder(String.valueOf(ret)).append("\t\telementkey2: ").append(this.elementKey2).append("\n").toString();
        return new StringBuilder(String.valueOf(ret)).append("\t\tint3: ").append(this.int3).append("\n").toString();
    }
}
