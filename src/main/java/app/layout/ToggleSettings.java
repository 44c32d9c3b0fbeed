/*
 * Holds one boolean toggle and encodes it as a one-field block after the BaseMessage block, under
 * type id 2503.
 */
package app.layout;

import app.codec2.Serializer;

import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class ToggleSettings extends BaseMessage {


  /*
  * Кодирование
   */
  @Override
  public final short getTypeId() { return 2503; }

  @Override
  public final int readFields(ByteBuffer super_buf) {
    int size = 0;
    int super_size = super.readFields(super_buf);
    size += super_size;
    // Fields are matched by id, so an unknown id in the block goes to addExtraField and does not
    // abort the read.
    byte fieldCount = super_buf.get();
    for (int i = 0; i < fieldCount; i++) {
      int fieldLength = Serializer.readLength(super_buf);
      int fieldId = super_buf.getInt();
      int pos = super_buf.position();
      switch (fieldId) {
        // If the block lacks this field, enabled keeps its default of true.
        case 1300975193: {
          this.enabled = Serializer.readBoolean(super_buf);
          break;
        }
        default: {
          addExtraField(super_buf, fieldLength, fieldId, size);
        }
      }
      readExtraField(super_buf, pos, fieldLength, fieldId);
    }
    size += 1;
    return size;
  }

  @Override
  public final int writeFields(ByteBuffer super_buf) {
    int size = super.writeFields(super_buf);
    int posBlockSize = writeLengthPlaceholder(super_buf);
    int pos0 = writeHeaderPlaceholder(super_buf, 1300975193);
    Serializer.writeBoolean(enabled, super_buf);
    patchLength(super_buf, pos0);
    // Fixed at 1 because enabled is always written; adding a field here means raising this count
    // for each field that is actually written.
    byte fieldGroupCount = 1;

    writeFieldGroup(super_buf, fieldGroupCount, posBlockSize, size);
    return size + 1;
  }

  /*
  * Содержание
   */
  private boolean enabled = true;


}
