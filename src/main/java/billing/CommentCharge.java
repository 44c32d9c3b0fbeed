/*
 * Extends BaseCharge with an optional comment string, encoded as its own field block after the
 * Charge and BaseCharge blocks, under type id 1703.
 */
package billing;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

public final class CommentCharge extends BaseCharge {

  /*
  * Кодирование
   */
  @Override
  public final short getTypeId() { return 1703; }

  @Override
  public final int readFields(ByteBuffer super_buf) {
    int size = 0;
    int super_size = super.readFields(super_buf);
    size += super_size;
    // Reads this class's own count byte, which exists even for an empty block because writeFields
    // always emits one.
    byte fieldCount = super_buf.get();
    for (int i = 0; i < fieldCount; i++) {
      int fieldLength = Serializer.readLength(super_buf);
      int fieldId = super_buf.getInt();
      int pos = super_buf.position();
      switch (fieldId) {
        // Reached only for this block; the parent's fields have already been consumed by
        // super.readFields.
        case 106164915: {
          this.comment = Serializer.readString(super_buf);
          break;
        }
        // Any id other than the comment's is passed to addExtraField.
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
    // Zero when comment is null, which still produces a block so the reader finds its count byte;
    // one otherwise.
    fieldGroupCount = 0;
    if (((this.comment != null))) {
      fieldGroupCount++;
      int pos0 = writeHeaderPlaceholder(super_buf, 106164915);
      Serializer.writeString(comment, super_buf);
      patchLength(super_buf, pos0);
    }

    writeFieldGroup(super_buf, fieldGroupCount, posBlockSize, size);
    return size + 1;
  }

  /*
  * Содержание
   */
  private String comment;

}
