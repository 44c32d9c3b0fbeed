/*
 * Message of type 11 that carries a PeerAddress and a boolean and delivers both to a
 * StatusListener through onStatusChanged. The boolean is written first, then a presence byte and
 * the address when present, and the stream constructor reads them back in that same order.
 */
package app.device;

import app.codec2.Serializer;
import app.net.PeerAddress;
import com.lanladex.device.StatusListener;

public class DeviceIpAddressFlagMessage extends BaseMessage {

    @Override
    public final void handle(final Object o) { ((StatusListener)o).onStatusChanged(ipAddress, flag); }

    @Override
    public final byte getType() { return 11; }

    private PeerAddress ipAddress;
    private boolean flag;

    public DeviceIpAddressFlagMessage(PeerAddress ipAddress, boolean flag) {
        this.ipAddress = ipAddress;
        this.flag = flag;
    }

    public DeviceIpAddressFlagMessage(final java.nio.ByteBuffer stream) {

        super(stream);

        assert(stream != null);

        // The flag precedes the address on the wire, the reverse of the constructor's argument
        // order, and has no presence byte because a primitive cannot be null.
        flag = Serializer.readBoolean(stream);

        if (stream.get() == 0) ipAddress = null;
        else ipAddress = PeerAddress.read(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        // This order must match the stream constructor, flag first and then the address.
        Serializer.writeBoolean(flag, stream);

        if (ipAddress == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            ipAddress.write(stream);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "boolean1" + ": " + flag + "\n";
        s += "\t\t" + "ipaddress0" + ": " + ipAddress + "\n";
        return s;
    }
}
