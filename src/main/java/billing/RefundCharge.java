/*
 * BaseCharge with an int limit, always encoded as the only field of its own block, under type id
 * 1710.
 */
package billing;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

public final class RefundCharge extends BaseCharge {

  /*
  * Кодирование
   */
  @Override
  public final short getTypeId() { return 1710; }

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
        // limit stays 0 if the block lacks this id.
        case 957885709: {
          this.limit = Serializer.readInt(super_buf);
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
    int pos0 = writeHeaderPlaceholder(super_buf, 957885709);
    Serializer.writeInt(limit, super_buf);
    patchLength(super_buf, pos0);

    // 1 matches the single limit field, which is always written; it must change with any field
    // added here.
    writeFieldGroup(super_buf, (byte) 1, posBlockSize, size);
    return size + 1;
  }

  /*
  * Содержание
   */
  private int limit;

}
