/*
 * Device message of type 30, sent to a single target rather than broadcast and keyed on the zero
 * partition. As a PayloadListener it wraps each payload it is handed in a ByteArrayPayloadMessage.
 * Its wire form holds only what the base class reads and writes.
 */
package app.device;

import app.common.PartitionKey;
import com.lanladex.device.PayloadListener;

public class ByteArrayHolderMessage extends BaseDeviceMessage implements PayloadListener {

    @Override
    public final byte getType() { return 30; }

    @Override
    public final boolean isBroadcast() { return false; }

    private ByteArrayPayloadMessage byteArrayValue;

    @Override
    public final void onPayload(final byte[] v) { byteArrayValue = new ByteArrayPayloadMessage(v); }

    public ByteArrayHolderMessage() {  }

    @Override
    public final PartitionKey getKey() { return PartitionKey.ZERO; }

    public ByteArrayHolderMessage(final java.nio.ByteBuffer stream) {
        super(stream);

        assert(stream != null);

    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

    }

    @Override
    public String toString() {
        return super.toString();
    }
}
