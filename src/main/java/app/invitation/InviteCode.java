/*
 * Message holding one optional invite string under field header 3059181. readFields walks a
 * byte-counted list of fields, each with a varint flags value and an int header, and stores the
 * code or passes unknown headers to addExtraField. writeFields emits the code only when it is
 * non-null, patching its length afterward.
 */
package app.invitation;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public class InviteCode extends BaseMessage {
  private String code;
  /**
   * Holds 32 characters that leave out I, O, 0 and 1.
   */
  protected static final char[] alphabet
      = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L',
      'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
      '2', '3', '4', '5', '6', '7', '8', '9'};

  @Override
  public String toString() {
    return code;
  }

  @Override
  public final short getTypeId() {
    return 7706;
  }

  @Override
  public final int readFields(ByteBuffer data) {
    int packetSize = super.readFields(data);
    byte numFields = data.get();
    // The count is a signed byte, so a count byte above 127 reads as negative and the loop then
    // runs zero times.
    for (int index = 0; index < numFields; index++) {
      int flags = Serializer.readVarInt(data);
      int fieldHeader = data.getInt();
      int fieldId = fieldHeader;
      int initialPosition = data.position();
      switch (fieldHeader) {
        case 3059181:
          code = Serializer.readString(data);
          break;
        default:
          addExtraField(data, flags, fieldId, packetSize);
      }
      // readExtraField runs after every field, known or unknown, and is given the position where
      // that field's payload began.
      readExtraField(data, initialPosition, flags, fieldHeader);
    }
    return packetSize + 1;
  }

  @Override
  public final int writeFields(ByteBuffer buf) {
    int totalLength = super.writeFields(buf);
    byte flags = 0;
    int pos = writeLengthPlaceholder(buf);

    if (code != null) {
      // flags counts the fields written. When code is null it stays 0, and writeFieldGroup records
      // an empty group.
      flags = (byte) (flags + 1);
      // A header with a length placeholder is written first; patchLength fills in the real length
      // once the string has been encoded.
      int namePos = writeHeaderPlaceholder(buf, 3059181);
      Serializer.writeString(code, buf);
      patchLength(buf, namePos);
    }

    writeFieldGroup(buf, flags, pos, totalLength);

    return totalLength + 1;
  }
}
