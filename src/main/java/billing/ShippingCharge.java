/*
 * BaseCharge under type id 1706 with no fields of its own, writing only an empty field block after
 * the parents' blocks.
 */
package billing;

import java.nio.ByteBuffer;

import app.codec2.Serializer;

public final class ShippingCharge extends BaseCharge {

  /*
  * Кодирование
   */
  @Override
  public final short getTypeId() { return 1706; }

  @Override
  public final int readFields(ByteBuffer super_buf) {
    int size = 0;
    int super_size = super.readFields(super_buf);
    size += super_size;
    byte fieldCount = super_buf.get();
    for (int i = 0; i < fieldCount; i++) {
      int fieldLength = Serializer.readLength(super_buf);
      int fieldId = super_buf.getInt();
      int pos = super_buf.position();
      switch (fieldId) {
        // No ids belong to this class, so any field in its block is handed to addExtraField.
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

    // The empty block keeps write and read in step, since readFields reads this level's count byte
    // regardless.
    writeFieldGroup(super_buf, (byte) 0, posBlockSize, size);
    return size + 1;
  }

}
