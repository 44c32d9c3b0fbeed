/*
 * Message of type 41 that carries an optional RichMessage and delivers it to a MessageListener
 * through elementUpdated. When present, the invitation is written with its own toBytes and read
 * back through ObjectSerializer.readObject, so those two must agree on the encoding.
 */
package app.device;

import app.invitation.RichMessage;
import serialization.ObjectSerializer;
import com.lanladex.device.MessageListener;

public class DeviceInvitationMessage extends BaseMessage {

    @Override
    public final void handle(final Object o) { ((MessageListener)o).elementUpdated(invitation); }

    @Override
    public final byte getType() { return 41; }

    private RichMessage invitation;

    public DeviceInvitationMessage(RichMessage invitation) { this.invitation = invitation; }

    public DeviceInvitationMessage(final java.nio.ByteBuffer stream) {

        super(stream);

        assert(stream != null);

        if (stream.get() == 0) invitation = null;
        else invitation = (RichMessage)ObjectSerializer.readObject(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        if (invitation == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            invitation.toBytes(stream);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "deviceinvitation0" + ": " + invitation + "\n";
        return s;
    }
}
