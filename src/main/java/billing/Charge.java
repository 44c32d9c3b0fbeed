/*
 * Base of every charge message. It holds a kind, label, amount and time, prints them in toString
 * together with discount(), and encodes them as one field block after the BaseMessage block.
 * Subclasses extend readFields and writeFields by calling super first, so each level's block
 * follows its parents' blocks in the same order on both sides. getTypeId is left to subclasses.
 */
package billing;

import app.access.CodeFamily;

import app.codec2.Formats;

import app.codec2.Serializer;

import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public abstract class Charge extends BaseMessage {


  @Override
  public String toString() {
    // String concatenation prints a null kind or label as "null"; discount() is virtual, so a
    // subclass's override, such as a fixed 25, is what appears here.
    return kind + "(" + label + ", " + Formats.formatBytes(amount) + ", " +
      Formats.formatCompactDuration(time) + ", discount: " + discount() + ")";
  }

  /**
   * Возвращает скидку.
   *
   * @return скидка, или 0, если скидка не предоставлена.
   */
  public int discount() {
    return 0;
  }

  private CodeFamily kind;
  private String label;
  private long amount;
  private long time;

  /*
  * Кодирование
   */
  @Override
  public int readFields(ByteBuffer super_buf) {
    int size = 0;
    int super_size = super.readFields(super_buf);
    size += super_size;
    // The count is a signed byte, so a block holds at most 127 fields; ids may appear in any
    // order.
    byte fieldCount = super_buf.get();
    for (int i = 0; i < fieldCount; i++) {
      int fieldLength = Serializer.readLength(super_buf);
      int fieldId = super_buf.getInt();
      int pos = super_buf.position();
      switch (fieldId) {
        case -1884274053: {
          this.amount = Serializer.readLong(super_buf);
          break;
        }
        case -1992012396: {
          this.time = Serializer.readLong(super_buf);
          break;
        }
        case -1618432855: {
          this.label = Serializer.readString(super_buf);
          break;
        }
        case -1311043663: {
          // kind is decoded by CodeFamily itself, not by Serializer.
          this.kind = CodeFamily.read(super_buf);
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
    // Starts at zero and rises once for each field actually written: time and amount always, kind
    // and label only when non-null, so the count is between 2 and 4.
    fieldGroupCount = 0;
    if (((this.kind != null))) {
      fieldGroupCount++;
      int pos0 = writeHeaderPlaceholder(super_buf, -1311043663);
      kind.write(super_buf);
      patchLength(super_buf, pos0);
    }
    fieldGroupCount++;
    int pos0 = writeHeaderPlaceholder(super_buf, -1992012396);
    Serializer.writeLong(time, super_buf);
    patchLength(super_buf, pos0);
    if (((this.label != null))) {
      fieldGroupCount++;
      pos0 = writeHeaderPlaceholder(super_buf, -1618432855);
      Serializer.writeString(label, super_buf);
      patchLength(super_buf, pos0);
    }
    fieldGroupCount++;
    pos0 = writeHeaderPlaceholder(super_buf, -1884274053);
    Serializer.writeLong(amount, super_buf);
    patchLength(super_buf, pos0);

    // The final count is passed with the placeholder position that was taken before any field was
    // written.
    writeFieldGroup(super_buf, fieldGroupCount, posBlockSize, size);
    return size + 1;
  }

}
