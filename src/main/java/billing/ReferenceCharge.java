/*
 * BaseCharge with an optional reference string, encoded as its own block after the Charge and
 * BaseCharge blocks, under type id 1704.
 */
package billing;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

public final class ReferenceCharge extends BaseCharge {

  /*
  * Кодирование
   */
  @Override
  public final short getTypeId() { return 1704; }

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
        // Only this id is recognized here, because the parents' ids are read from their own
        // blocks.
        case -1491817446: {
          this.reference = Serializer.readString(super_buf);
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
    byte fieldGroupCount;
    int size = super.writeFields(super_buf);
    int posBlockSize = writeLengthPlaceholder(super_buf);
    // 0 when reference is null, otherwise 1; the block is written either way so the reader finds
    // its count byte.
    fieldGroupCount = 0;
    if (((this.reference != null))) {
      fieldGroupCount++;
      int pos0 = writeHeaderPlaceholder(super_buf, -1491817446);
      Serializer.writeString(reference, super_buf);
      patchLength(super_buf, pos0);
    }

    writeFieldGroup(super_buf, fieldGroupCount, posBlockSize, size);
    return size + 1;
  }

  /*
  * Содержание
   */
  private String reference;

}
