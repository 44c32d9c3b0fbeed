/*
 * Request record with type tag 64 that sends a single element key and expects an IntElement reply.
 * createResponse decodes that reply, and because the record is its own TimeSyncHandler, it gets
 * the int through handle and stores a new IntElement holding it. The partition key comes from the
 * key. readError turns code 1814 into ErrorCodeMessage and leaves every other code to BaseRecord.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import errors.ErrorCodeMessage;
import java.nio.ByteBuffer;
import protocol.messages.TimeSyncHandler;
import rpc.errors.RemoteException;

public class SingleKeyElement extends BaseRecord implements TimeSyncHandler {
    private IntElement intElement;
    private ElementKey elementKey1;

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.elementKey1);
    }

    @Override
    public final byte getType() {
        return (byte) 64;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void handle(int value) {
        this.intElement = new IntElement(value);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        // The short is read at the current position without advancing it, so ErrorCodeMessage
        // parses from the code onward.
        return 1814 == buffer.getShort(buffer.position()) ? new ErrorCodeMessage(buffer) : super.readError(buffer);
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new IntElement(buffer);
    }

    public SingleKeyElement(ElementKey elementKey1) {
        this.elementKey1 = elementKey1;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert buffer != null;
        // The key is the whole payload: a single 0 byte when null, or 1 followed by the key bytes.
        if (this.elementKey1 == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.elementKey1.write(buffer);
        }
    }

    @Override
    public String toString() {
        String ret = super.toString();
        return new StringBuilder(String.valueOf(ret)).append("\t\telementkey1: ").append(this.elementKey1).append("\n").toString();
    }
}
