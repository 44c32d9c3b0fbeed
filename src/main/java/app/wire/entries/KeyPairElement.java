/*
 * Request record with type tag 8 that sends two element keys and expects a ByteContainerNine back.
 * createResponse decodes that reply, and because the record is itself a PairBindingHandler,
 * passing it to the reply's handle stores a fresh ByteContainerNine around the same slice in the
 * bytes field. The partition key comes from the first key only. Error code 1802 becomes
 * ElementDeletedException and 1801 becomes ElementNeverExistedException; any other code falls back
 * to BaseRecord.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import errors.ElementDeletedException;
import errors.ElementNeverExistedException;
import java.nio.ByteBuffer;
import protocol.messages.ByteSlice;
import protocol.messages.PairBindingHandler;
import rpc.errors.RemoteException;

public class KeyPairElement extends BaseRecord implements PairBindingHandler {
    private ByteContainerNine bytes;
    private ElementKey elementKey1;
    private ElementKey elementKey2;

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.elementKey1);
    }

    @Override
    public final byte getType() {
        return (byte) 8;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void handleBinding(ByteSlice slice) {
        // The slice reference is wrapped in a new container rather than keeping the decoded reply
        // object, and any earlier value is replaced.
        this.bytes = new ByteContainerNine(slice);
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
        return new ByteContainerNine(buffer);
    }

    public KeyPairElement(ElementKey elementKey1, ElementKey elementKey2) {
        this.elementKey1 = elementKey1;
        this.elementKey2 = elementKey2;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        // Each key is written as a flag byte followed by its bytes when present, first key then
        // second, so a reader must take them in this order.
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
    }

    @Override
    public String toString() {
        String ret = super.toString();
        ret = new StringBuilder(String.valueOf(ret)).append("\t\telementkey1: ").append(this.elementKey1).append("\n").toString();
        return new StringBuilder(String.valueOf(ret)).append("\t\telementkey2: ").append(this.elementKey2).append("\n").toString();
    }
}
