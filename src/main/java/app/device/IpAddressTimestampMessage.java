/*
 * Message of type 13 that carries a PeerAddress and a long and delivers both to a SequenceListener
 * through setSequence. The address is written first, as a presence byte plus the address form when
 * present, followed by the long, and the stream constructor reads them in that order.
 */
package app.device;

import app.codec2.Serializer;
import app.net.PeerAddress;
import com.lanladex.device.SequenceListener;

public class IpAddressTimestampMessage extends BaseMessage {

    @Override
    public final void handle(final Object o) { ((SequenceListener)o).setSequence(ipAddress, timestamp); }

    @Override
    public final byte getType() { return 13; }

    private PeerAddress ipAddress;
    private long timestamp;

    public IpAddressTimestampMessage(PeerAddress ipAddress, long timestamp) {
        this.ipAddress = ipAddress;
        this.timestamp = timestamp;
    }

    public IpAddressTimestampMessage(final java.nio.ByteBuffer stream) {

        super(stream);

        assert(stream != null);

        // The address comes before the long here, the opposite of the flag message, whose boolean
        // comes first.
        if (stream.get() == 0) ipAddress = null;
        else ipAddress = PeerAddress.read(stream);

        // The long has no presence byte, since a primitive cannot be null; a zero value is sent as
        // an ordinary value.
        timestamp = Serializer.readLong(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        if (ipAddress == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            ipAddress.write(stream);
        }

        Serializer.writeLong(timestamp, stream);
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "ipaddress0" + ": " + ipAddress + "\n";
        s += "\t\t" + "long1" + ": " + timestamp + "\n";
        return s;
    }
}
