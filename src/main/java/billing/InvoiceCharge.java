/*
 * Extends Charge directly, not BaseCharge, with a value, a title, a note and a deprecated
 * SubscriptionPeriod attachment, encoded as one field block after the Charge block under type id
 * 1702. Fields are matched by id on read, so writing them in a different order does no harm,
 * because the reader does not depend on their position within the block.
 */
package billing;

import app.billing.purchase.SubscriptionPeriod;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

public final class InvoiceCharge extends Charge {

  /*
  * Кодирование
   */
  @Override
  public final short getTypeId() { return 1702; }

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
        case 55126294: {
          this.value = Serializer.readLong(super_buf);
          break;
        }
        case -1492131972: {
          this.title = Serializer.readString(super_buf);
          break;
        }
        case -265713450: {
          this.note = Serializer.readString(super_buf);
          break;
        }
        case -991726143: {
          // The attachment decodes itself from the buffer and is written back with writeTo.
          this.attachment = SubscriptionPeriod.fromBuffer(super_buf);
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
    // Counts only the fields written: value always, the other three when non-null, so the count is
    // from 1 to 4.
    fieldGroupCount = 0;
    // A null reference field is left out, so after a read it stays null, whereas value falls back
    // to 0 when absent.
    if (((this.attachment != null))) {
      fieldGroupCount++;
      int pos0 = writeHeaderPlaceholder(super_buf, -991726143);
      attachment.writeTo(super_buf);
      patchLength(super_buf, pos0);
    }
    if (((this.title != null))) {
      fieldGroupCount++;
      int pos0 = writeHeaderPlaceholder(super_buf, -1492131972);
      Serializer.writeString(title, super_buf);
      patchLength(super_buf, pos0);
    }
    fieldGroupCount++;
    int pos0 = writeHeaderPlaceholder(super_buf, 55126294);
    Serializer.writeLong(value, super_buf);
    patchLength(super_buf, pos0);
    if (((this.note != null))) {
      fieldGroupCount++;
      pos0 = writeHeaderPlaceholder(super_buf, -265713450);
      Serializer.writeString(note, super_buf);
      patchLength(super_buf, pos0);
    }

    writeFieldGroup(super_buf, fieldGroupCount, posBlockSize, size);
    return size + 1;
  }

    /*
    * Содержание
     */
  @Deprecated
  private SubscriptionPeriod attachment;
  private long value = 0;
  private String note = null;
  /**
   * Has no initializer, so like note and attachment it is null unless set or read.
   */
  private String title;

}
