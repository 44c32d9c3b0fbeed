/*
 * Charge whose discount is its level field; it adds rate, level and total as a three-field block
 * after the Charge block, under type id 1701. ServiceCharge extends it with an empty block of its
 * own.
 */
package billing;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

public class QuantityCharge extends Charge {


  /**
   * Returns the discount.
   *
   * @return discount.
   */
  @Override
  public final int discount() {
    // The method is final, so ServiceCharge and any other subclass report level as their discount,
    // and Charge.toString shows that value.
    return level;
  }


  /*
  * Кодирование
   */

  @Override
  public short getTypeId() { return 1701; }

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
      // A field absent from the block keeps its int or long default of 0.
      switch (fieldId) {
        case 957885709: {
          this.rate = Serializer.readInt(super_buf);
          break;
        }
        case 273184065: {
          this.level = Serializer.readInt(super_buf);
          break;
        }
        case -816738431: {
          this.total = Serializer.readLong(super_buf);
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
    int size = super.writeFields(super_buf);
    int posBlockSize = writeLengthPlaceholder(super_buf);
    int pos0 = writeHeaderPlaceholder(super_buf, 957885709);
    Serializer.writeInt(rate, super_buf);
    patchLength(super_buf, pos0);
    pos0 = writeHeaderPlaceholder(super_buf, 273184065);
    Serializer.writeInt(level, super_buf);
    patchLength(super_buf, pos0);
    pos0 = writeHeaderPlaceholder(super_buf, -816738431);
    Serializer.writeLong(total, super_buf);
    patchLength(super_buf, pos0);

    // Hard-coded 3 because all three fields are always written; adding a field, or making one
    // optional, means changing this number.
    writeFieldGroup(super_buf, (byte) 3, posBlockSize, size);
    return size + 1;
  }

  /*
  * Содержание
   */
  private int level;
  private int rate;

  private long total;
}
