/*
 * Device message of type 40, sent to a single target, keyed on the zero partition and reporting
 * isAck as true. Its wire form holds three optional fields after the base-class fields, in the
 * order startMarker, text, endMarker, each preceded by its own presence byte. As a MessageListener
 * it wraps an invitation passed to elementUpdated in a DeviceInvitationMessage, which is held in
 * memory and not written.
 */
package app.device;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.lock.request.Signature2;
import com.lanladex.device.MessageListener;

public class DeviceInvitationSignedMessage extends BaseDeviceMessage implements MessageListener {

    @Override
    public final byte getType() { return 40; }

    @Override
    public final boolean isBroadcast() { return false; }

    private Signature2 startMarker;
    private String text;
    private Signature2 endMarker;
    private DeviceInvitationMessage invitationValue;

    @Override
    public final void elementUpdated(final app.invitation.RichMessage v) { invitationValue = new DeviceInvitationMessage(v); }

    @Override
    public final PartitionKey getKey() { return PartitionKey.ZERO; }

    @Override
    public final boolean isAck() { return true; }

    public DeviceInvitationSignedMessage(final java.nio.ByteBuffer stream) {
        super(stream);

        assert(stream != null);

        // The three fields must be read in the same order that toBytes writes them; swapping any
        // two would misparse every field after the swap.
        if (stream.get() == 0) startMarker = null;
        else startMarker = Signature2.read(stream);

        // A null text costs one byte; a present text is encoded by Serializer.readString after the
        // presence byte.
        if (stream.get() == 0) text = null;
        else text = Serializer.readString(stream);

        if (stream.get() == 0) endMarker = null;
        else endMarker = Signature2.read(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        // Each field writes its own presence byte, so any combination of the three may be null;
        // for example, all null takes three zero bytes.
        if (startMarker == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            startMarker.write(stream);
        }

        if (text == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            Serializer.writeString(text, stream);
        }

        if (endMarker == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            endMarker.write(stream);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "aaaSignatureStartMarker" + ": " + startMarker + "\n";
        s += "\t\t" + "string1" + ": " + text + "\n";
        s += "\t\t" + "zzzSignatureEndMarker" + ": " + endMarker + "\n";
        return s;
    }
}
