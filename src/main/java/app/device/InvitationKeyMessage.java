/*
 * Broadcast, acknowledged device message with key PartitionKey.ZERO carrying an optional
 * RichMessage and InviteCode after the inherited fields. These two fields have the same wire
 * layout as the first two of DeviceInvitation, and nothing follows them. As a StopListener it is
 * paired with EmptyInvitationKey.
 */
package app.device;

import app.common.PartitionKey;
import app.invitation.InviteCode;
import app.invitation.RichMessage;
import serialization.ObjectSerializer;
import com.lanladex.device.StopListener;

import java.nio.ByteBuffer;

public class InvitationKeyMessage extends BaseDeviceMessage
    implements StopListener {
  public final byte getType() {
    return 38;
  }
  public final boolean isBroadcast() {
    return true;
  }
  public final void onStop() {
	  // Replaced on each onStop and not serialized.
	  emptyInvitationKey = new EmptyInvitationKey();
  }
  public final PartitionKey getKey() {
    return PartitionKey.ZERO;
  }
  public final boolean isAck() {
    return true;
  }

  /**
   * Reads the two fields in the order toBytes writes them. A nonzero presence byte reads an object
   * through ObjectSerializer and casts it to the field's type.
   */
  public InvitationKeyMessage(ByteBuffer buffer) {
    super(buffer);
    assert buffer != null;
    if (buffer.get() == 0) deviceInvitation = null;
    else deviceInvitation = (RichMessage) ObjectSerializer.readObject(buffer);
    if (buffer.get() == 0) invitationKey = null;
    else invitationKey = (InviteCode) ObjectSerializer.readObject(buffer);
  }

  /**
   * Writes 0 for null, or else 1 and the object's toBytes output, RichMessage first and InviteCode
   * second; for example, both null gives the two bytes 0, 0 after the inherited fields.
   */
  public void toBytes(ByteBuffer buffer) {
    super.toBytes(buffer);
    assert buffer != null;
    if (deviceInvitation == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      deviceInvitation.toBytes(buffer);
    }
    if (invitationKey == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      invitationKey.toBytes(buffer);
    }
  }

  public String toString() {
    String value = super.toString();
    final String nl = "\n";
    final String tab = "\t";
    value += tab + tab + "deviceinvitation2: " + deviceInvitation + nl;
    value += tab + tab + "invitationkey1: " + invitationKey + nl;
    return value;
  }

  private RichMessage deviceInvitation;
  private InviteCode invitationKey;
  private EmptyInvitationKey emptyInvitationKey;
}
