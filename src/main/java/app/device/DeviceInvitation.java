/*
 * Broadcast, acknowledged device message with key PartitionKey.ZERO, carrying seven optional
 * fields: a RichMessage, an InviteCode and five strings. After the inherited RoutedMessage fields,
 * each field goes on the wire as a presence byte followed by its encoded value when present. As a
 * StartListener it is paired with EmptyInvitation, whose handle calls onStart here.
 */
package app.device;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.invitation.InviteCode;
import app.invitation.RichMessage;
import serialization.ObjectSerializer;
import com.lanladex.device.StartListener;

import java.nio.ByteBuffer;

public class DeviceInvitation extends BaseDeviceMessage
    implements StartListener {
  public final byte getType() {
    return 26;
  }
  public final boolean isBroadcast() {
    return true;
  }
  public final void onStart() {
	  // Each onStart replaces the stored EmptyInvitation with a fresh one; this field is not
	  // serialized.
	  emptyInvitation = new EmptyInvitation();
  }
  public final PartitionKey getKey() {
    return PartitionKey.ZERO;
  }
  public final boolean isAck() {
    return true;
  }

  /**
   * Fields are read in the order toBytes writes them. The object fields come from ObjectSerializer and
   * are cast, so a stream holding another type throws ClassCastException here.
   */
  public DeviceInvitation(ByteBuffer buffer) {
    super(buffer);
    assert buffer != null;
    // Any nonzero presence byte counts as present, so the reader accepts more than the 0 or 1 that
    // toBytes writes.
    if (buffer.get() == 0) deviceInvitation = null;
    else deviceInvitation = (RichMessage) ObjectSerializer.readObject(buffer);
    if (buffer.get() == 0) invitationKey = null;
    else invitationKey = (InviteCode) ObjectSerializer.readObject(buffer);
    if (buffer.get() == 0) stringThree = null;
    else stringThree = Serializer.readString(buffer);
    if (buffer.get() == 0) stringFour = null;
    else stringFour = Serializer.readString(buffer);
    if (buffer.get() == 0) stringFive = null;
    else stringFive = Serializer.readString(buffer);
    if (buffer.get() == 0) stringSix = null;
    else stringSix = Serializer.readString(buffer);
    if (buffer.get() == 0) stringSeven = null;
    else stringSeven = Serializer.readString(buffer);
  }

  /**
   * Writes fields in the same order the buffer constructor reads them, and reordering either side
   * shifts every later field. For example, a null RichMessage followed by a present InviteCode
   * writes 0, then 1 and the key's bytes.
   */
  public void toBytes(ByteBuffer buffer) {
    super.toBytes(buffer);
    assert buffer != null;
    if (deviceInvitation == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      // The reader decodes this with ObjectSerializer.readObject rather than a RichMessage method,
      // so a round trip depends on that serializer accepting what toBytes writes.
      deviceInvitation.toBytes(buffer);
    }
    if (invitationKey == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      invitationKey.toBytes(buffer);
    }
    if (stringThree == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      Serializer.writeString(stringThree, buffer);
    }
    if (stringFour == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      Serializer.writeString(stringFour, buffer);
    }
    if (stringFive == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      Serializer.writeString(stringFive, buffer);
    }
    if (stringSix == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      Serializer.writeString(stringSix, buffer);
    }
    if (stringSeven == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      Serializer.writeString(stringSeven, buffer);
    }
  }

  /**
   * Each field appears on its own line, prefixed by two tabs, after the inherited text.
   */
  public String toString() {
    String value = super.toString();
    final String nl = "\n";
    final String tab = "\t";
    value += tab + tab + "deviceinvitation2: " + deviceInvitation + nl;
    value += tab + tab + "invitationkey1: " + invitationKey + nl;
    value += tab + tab + "string3: " + stringThree + nl;
    value += tab + tab + "string4: " + stringFour + nl;
    value += tab + tab + "string5: " + stringFive + nl;
    value += tab + tab + "string6: " + stringSix + nl;
    value += tab + tab + "string7: " + stringSeven + nl;
    return value;
  }

  private RichMessage deviceInvitation;
  private InviteCode invitationKey;
  private String stringThree;
  private String stringFour;
  private String stringFive;
  private String stringSix;
  private String stringSeven;
  private EmptyInvitation emptyInvitation;
}
