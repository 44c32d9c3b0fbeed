/*
 * Request record with type tag 10 that sends an element key and an int and decodes its reply as a
 * KeyStampArrayElement. The record also implements ErrorReportHandler: when the reply's handle is
 * given this record, it stores a new element built from the reply's key, int and stamps in the
 * element field. readError maps error code 1814 to ErrorCodeMessage and leaves every other code to
 * the base class.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.stamp.ElementStamp;
import errors.ErrorCodeMessage;
import java.nio.ByteBuffer;
import protocol.messages.ErrorReportHandler;
import rpc.errors.RemoteException;

public class KeyIntElement extends BaseRecord implements ErrorReportHandler {
    private KeyStampArrayElement element;
    private ElementKey elementKey1;
    private int int2;

    @Override
    public final PartitionKey getKey() {
        // Only elementKey1 goes into the partition key; int2 plays no part in it.
        return new PartitionKey(this.elementKey1);
    }

    @Override
    public final byte getType() {
        return (byte) 10;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void handle(ElementKey elementKey, int value, ElementStamp[] stamps) {
        this.element = new KeyStampArrayElement(elementKey, value, stamps);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        // getShort with an absolute index reads the code without moving the position, so whichever
        // exception constructor runs still reads the error from its start.
        return 1814 == buffer.getShort(buffer.position()) ? new ErrorCodeMessage(buffer) : super.readError(buffer);
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new KeyStampArrayElement(buffer);
    }

    public KeyIntElement(ElementKey elementKey1, int int2) {
        this.elementKey1 = elementKey1;
        this.int2 = int2;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert buffer != null;
        if (this.elementKey1 == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.elementKey1.write(buffer);
        }
        // The int is written last with no flag; with a present key the payload is 1, the key
        // bytes, then int2.
        Serializer.writeInt(this.int2, buffer);
    }

    @Override
    public String toString() {
        String ret = super.toString();
        ret = new StringBuilder(String.valueOf(ret)).append("\t\telementkey1: ").append(this.elementKey1).append("\n").toString();
        return new StringBuilder(String.valueOf(ret)).append("\t\tint2: ").append(this.int2).append("\n").toString();
    }
}
