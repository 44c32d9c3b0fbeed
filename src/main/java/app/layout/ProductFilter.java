/*
 * Decides whether an ElementKey is allowed, using an include list, a deprecated exclude list and
 * two flags, and encodes those four values as one tagged field block that follows the BaseMessage
 * block. allows checks the include list first. It falls back to the exclude list, and then to
 * defaultAllow, only when no include list is set. copy gives each clone its own list instances,
 * and equals and hashCode use the same four fields. Null lists are left out of the encoded block,
 * so a null list reads back as null and an empty list reads back as an empty list.
 */
package app.layout;

import app.access.ElementKey;

import app.codec2.ValueUtils;

import app.codec2.Serializer;

import app.hash.HashCodeBuilder;

import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import protocol.BaseRuntimeException;

public class ProductFilter extends BaseMessage implements Cloneable {


  @Override
  public Object clone() {
    return copy();
  }

  /**
   * Leaves both lists null and both flags false, so allows returns false for every key until
   * fields are set or read.
   */
  public ProductFilter() {}

  /**
   * With includeAll true and a non-null empty include list, allows returns true for every key;
   * defaultAllow is stored but allows does not consult it while included is non-null.
   */
  public ProductFilter(boolean defaultAllow) {
    this.defaultAllow = defaultAllow;
    this.includeAll = true;
    this.included = new ArrayList<>();
  }

  /**
   * A non-null include list wins even when empty: with includeAll false and an empty list, every
   * key is rejected. Only a null include list lets the exclude list decide, and only when both are
   * null is defaultAllow returned. Membership uses contains, so it depends on ElementKey equality.
   */
  public final boolean allows(ElementKey id) {
    if (included == null) {
      if (excluded != null) return !excluded.contains(id);
      else return defaultAllow;
    }
    else return (includeAll || included.contains(id));
  }

  public final ProductFilter copy() {
    try {
      ProductFilter clone = (ProductFilter) super.clone();
      // ArrayList.clone copies the list but not its ElementKey elements, so the clone can add or
      // remove keys without touching this filter while still sharing the key objects.
      clone.excluded = excluded == null ? null : (ArrayList<ElementKey>) excluded.clone();
      clone.included = included == null ? null : (ArrayList<ElementKey>) included.clone();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new BaseRuntimeException(); // Не может случиться.
    }
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof is false for null, so equals(null) returns false.
    if (!(obj instanceof ProductFilter)) return false;
    ProductFilter other = (ProductFilter) obj;
    return defaultAllow == other.defaultAllow
      && includeAll == other.includeAll
      && ValueUtils.areEqual(excluded, other.excluded)
      && ValueUtils.areEqual(included, other.included);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, in the same order.
    return new HashCodeBuilder()
      .append(defaultAllow)
      .append(includeAll)
      .append(excluded)
      .append(included)
      .hash;
  }

  /*
  * Кодирование
   */
  @Override
  public final short getTypeId() { return 2511; }

  @Override
  public final int readFields(ByteBuffer super_buf) {
    int size = 0;
    int super_size = super.readFields(super_buf);
    size += super_size;
    // The count is one signed byte, so a block holds at most 127 fields; fields may arrive in any
    // order because each is matched by its id.
    byte fieldCount = super_buf.get();
    for (int i = 0; i < fieldCount; i++) {
      int fieldLength = Serializer.readLength(super_buf);
      int fieldId = super_buf.getInt();
      int pos = super_buf.position();
      switch (fieldId) {
        // A field missing from the block leaves the current value untouched; on a fresh instance
        // that means includeAll false and both lists null.
        case 1006911723: {
          this.includeAll = Serializer.readBoolean(super_buf);
          break;
        }
        case -1609594047: {
          this.defaultAllow = Serializer.readBoolean(super_buf);
          break;
        }
        case -703800777: {
          // Replaces any previous list with a new one sized from the encoded count, reading one
          // ElementKey per entry.
          int size1 = Serializer.readCount(super_buf);
          included = new ArrayList<>(size1);
          for (int j = 0; j < size1; j++) {
            ElementKey elementKey = ElementKey.read(super_buf);
            included.add(elementKey);
          }
          break;
        }
        case 901853107: {
          int size1 = Serializer.readCount(super_buf);
          excluded = new ArrayList<>(size1);
          for (int j = 0; j < size1; j++) {
            ElementKey elementKey = ElementKey.read(super_buf);
            excluded.add(elementKey);
          }
          break;
        }
        // An unknown id is passed to addExtraField with its declared length and does not fail the
        // read.
        default: {
          addExtraField(super_buf, fieldLength, fieldId, size);
        }
      }
      // Called after every field, matched or not, with the position where that field's payload
      // began and its declared length.
      readExtraField(super_buf, pos, fieldLength, fieldId);
    }
    // The returned size is the parent's result plus one for this block.
    size += 1;
    return size;
  }

  @Override
  public final int writeFields(ByteBuffer super_buf) {
    int size = super.writeFields(super_buf);
    // The position of this placeholder is handed to writeFieldGroup together with the final field
    // count, once all fields have been written.
    int posBlockSize = writeLengthPlaceholder(super_buf);
    int pos0 = writeHeaderPlaceholder(super_buf, 1006911723);
    Serializer.writeBoolean(includeAll, super_buf);
    patchLength(super_buf, pos0);
    // Two, because includeAll above and defaultAllow below are always written; each non-null list
    // adds one, so a filter with both lists present writes 4.
    byte fieldGroupCount = 2;
    pos0 = writeHeaderPlaceholder(super_buf, -1609594047);
    Serializer.writeBoolean(defaultAllow, super_buf);
    patchLength(super_buf, pos0);
    // A null list is left out instead of being written with zero entries, which keeps the
    // null-versus-empty difference that allows depends on.
    if (included != null) {
      fieldGroupCount++;
      pos0 = writeHeaderPlaceholder(super_buf, -703800777);
      int sizeFieldCount = included.size();
      Serializer.writeCount(sizeFieldCount, super_buf);
      for (ElementKey game : included) {
        game.write(super_buf);
        // Counts down once per key, so the assertion confirms that the loop wrote exactly the
        // number of entries announced by writeCount.
        sizeFieldCount--;
      }
      assert sizeFieldCount == 0;
      patchLength(super_buf, pos0);
    }
    if (excluded != null) {
      fieldGroupCount++;
      pos0 = writeHeaderPlaceholder(super_buf, 901853107);
      int sizeFieldCount = excluded.size();
      Serializer.writeCount(sizeFieldCount, super_buf);
      for (ElementKey game : excluded) {
        game.write(super_buf);
        sizeFieldCount--;
      }
      assert sizeFieldCount == 0;
      patchLength(super_buf, pos0);
    }
    writeFieldGroup(super_buf, fieldGroupCount, posBlockSize, size);
    return size + 1;
  }

  /*
  * Содержание
   */
  @Deprecated
  private ArrayList<ElementKey> excluded;

  private ArrayList<ElementKey> included;
  private boolean defaultAllow;
  private boolean includeAll = false;

}
