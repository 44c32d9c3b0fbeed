/*
 * Device message of type 22, sent to a single target, keyed on the zero partition and reporting
 * isAck as true. Its only wire field is an optional string after the base-class fields. As a
 * RequestListener it wraps an invitation passed to elementUpdated in a
 * DeviceInvitationPayloadMessage, which is kept in memory only.
 */
package app.device;

import app.codec2.Serializer;
import app.common.PartitionKey;
import com.lanladex.device.RequestListener;

public class DeviceInvitationStringMessage extends BaseDeviceMessage implements RequestListener {

    @Override
    public final byte getType() { return 22; }

    @Override
    public final boolean isBroadcast() { return false; }

    private String text;
    private DeviceInvitationPayloadMessage invitationValue;

    @Override
    public final void elementUpdated(final app.invitation.RichMessage v) { invitationValue = new DeviceInvitationPayloadMessage(v); }

    @Override
    public final PartitionKey getKey() { return PartitionKey.ZERO; }

    @Override
    public final boolean isAck() { return true; }

    public DeviceInvitationStringMessage(final java.nio.ByteBuffer stream) {
        super(stream);

        assert(stream != null);

        // A 0 byte means no text; otherwise Serializer.readString decodes the string written by
        // Serializer.writeString.
        if (stream.get() == 0) text = null;
        else text = Serializer.readString(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        // An empty string is written as present (byte 1) and so reads back as empty, not null.
        if (text == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            Serializer.writeString(text, stream);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "string1" + ": " + text + "\n";
        return s;
    }
}
