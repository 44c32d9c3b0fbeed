/*
 * Device message of type 8, sent to a single target and keyed on the zero partition, whose wire
 * field is an optional DeviceId after the base-class fields. As a ByteArrayListener it wraps
 * arrays passed to onByteArray in a DeviceIdBytesMessage that is kept in memory and is not written
 * by toBytes.
 */
package app.device;

import app.common.PartitionKey;
import com.lanladex.device.ByteArrayListener;
import com.lanladex.device.DeviceId;

public class DeviceIdMessage extends BaseDeviceMessage implements ByteArrayListener {

    @Override
    public final byte getType() { return 8; }

    @Override
    public final boolean isBroadcast() { return false; }

    private DeviceId deviceId;
    private DeviceIdBytesMessage byteArrayValue;

    @Override
    public final void onByteArray(final byte[] v) { byteArrayValue = new DeviceIdBytesMessage(v); }

    @Override
    public final PartitionKey getKey() { return PartitionKey.ZERO; }

    public DeviceIdMessage(final java.nio.ByteBuffer stream) {
        super(stream);

        assert(stream != null);

        // Zero means no id; otherwise DeviceId.readFromBuffer consumes the encoded id, which must
        // match what deviceId.toBytes writes.
        if (stream.get() == 0) deviceId = null;
        else deviceId = DeviceId.readFromBuffer(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        if (deviceId == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            deviceId.toBytes(stream);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "deviceid1" + ": " + deviceId + "\n";
        return s;
    }
}
