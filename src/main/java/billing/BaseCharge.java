/*
 * Adds an enabled flag, an optional code string and a long count to Charge, and encodes them as a
 * field block that follows the Charge block. Every subclass therefore reads and writes the Charge
 * fields first, then these, then its own. Reading matches fields by id, so the order in which they
 * are written here need not follow the declaration order.
 */
package billing;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

public class BaseCharge extends Charge {


  /*
  * Кодирование
   */
  @Override
  public short getTypeId() { return 1700; }

  @Override
  public int readFields(ByteBuffer super_buf) {
    int size = 0;
    int super_size = super.readFields(super_buf);
    size += super_size;
    byte fieldCount = super_buf.get();
    for (int i = 0; i < fieldCount; i++) {
      int fieldLength = Serializer.readLength(super_buf);
      int fieldId = super_buf.getInt();
      int pos = super_buf.position();
      switch (fieldId) {
        case 3599293: {
          this.enabled = Serializer.readBoolean(super_buf);
          break;
        }
        case -265713450: {
          this.code = Serializer.readString(super_buf);
          break;
        }
        case 55126294: {
          this.count = Serializer.readLong(super_buf);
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
  public int writeFields(ByteBuffer super_buf) {
    byte fieldGroupCount;
    int size = super.writeFields(super_buf);
    int posBlockSize = writeLengthPlaceholder(super_buf);
    // Count and enabled are always written, which gives 2; a non-null code raises the count to 3.
    fieldGroupCount = 2;
    int pos0 = writeHeaderPlaceholder(super_buf, 55126294);
    Serializer.writeLong(count, super_buf);
    patchLength(super_buf, pos0);
    pos0 = writeHeaderPlaceholder(super_buf, 3599293);
    Serializer.writeBoolean(enabled, super_buf);
    patchLength(super_buf, pos0);
    // A null code is left out of the block, so it reads back as null, the field's default.
    if (((this.code != null))) {
      fieldGroupCount++;
      pos0 = writeHeaderPlaceholder(super_buf, -265713450);
      Serializer.writeString(code, super_buf);
      patchLength(super_buf, pos0);
    }

    writeFieldGroup(super_buf, fieldGroupCount, posBlockSize, size);
    return size + 1;
  }

  /*
 * Содержание
  */
  protected boolean enabled = false;
  protected String code = null;
  protected long count = 0;

}
