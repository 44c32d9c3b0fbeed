/*
 * Device message of type 12, sent to a single target and keyed on the zero partition, whose wire
 * field is an optional DeviceId after the base-class fields. It can be built from an id or decoded
 * from a stream. As a SequenceListener it wraps an address and long passed to setSequence in an
 * IpAddressTimestampMessage, which is kept in memory and not written by toBytes.
 */
package app.device;

import app.common.PartitionKey;
import app.net.PeerAddress;
import com.lanladex.device.DeviceId;
import com.lanladex.device.SequenceListener;

public class DeviceIpAddressTimedMessage extends BaseDeviceMessage implements SequenceListener {

    @Override
    public final byte getType() { return 12; }

    @Override
    public final boolean isBroadcast() { return false; }

    private DeviceId deviceId;
    private IpAddressTimestampMessage ipAddressValue;

    @Override
    public final void setSequence(final PeerAddress v1, final long v2) { ipAddressValue = new IpAddressTimestampMessage(v1, v2); }

    /**
     * Leaves the base-class state at its defaults and sets only the id; a null id is written as a
     * single 0 byte.
     */
    public DeviceIpAddressTimedMessage(final DeviceId deviceId) { this.deviceId = deviceId; }

    @Override
    public final PartitionKey getKey() { return PartitionKey.ZERO; }

    public DeviceIpAddressTimedMessage(final java.nio.ByteBuffer stream) {
        super(stream);

        assert(stream != null);

        // A zero byte means no id; any other value means an encoded DeviceId follows.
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
