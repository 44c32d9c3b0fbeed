/*
 * Device message of type 10, sent to a single target and keyed on the zero partition, whose wire
 * field is an optional DeviceId. It can be built directly from an id or decoded from a stream. As
 * a StatusListener it wraps an address and flag passed to onStatusChanged in a
 * DeviceIpAddressFlagMessage, held in memory and not serialised.
 */
package app.device;

import app.common.PartitionKey;
import app.net.PeerAddress;
import com.lanladex.device.DeviceId;
import com.lanladex.device.StatusListener;

public class DeviceIpAddressMessage extends BaseDeviceMessage implements StatusListener {

    @Override
    public final byte getType() { return 10; }

    @Override
    public final boolean isBroadcast() { return false; }

    private DeviceId deviceId;
    private DeviceIpAddressFlagMessage ipAddressValue;

    @Override
    public final void onStatusChanged(final PeerAddress v1, final boolean v2) { ipAddressValue = new DeviceIpAddressFlagMessage(v1, v2); }

    /**
     * Leaves the base-class state at its defaults and sets only the id; a null id is allowed and
     * is written as a 0 byte.
     */
    public DeviceIpAddressMessage(final DeviceId deviceId) { this.deviceId = deviceId; }

    @Override
    public final PartitionKey getKey() { return PartitionKey.ZERO; }

    public DeviceIpAddressMessage(final java.nio.ByteBuffer stream) {
        super(stream);

        assert(stream != null);

        // DeviceId.readFromBuffer must consume exactly the bytes that deviceId.toBytes produced.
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
