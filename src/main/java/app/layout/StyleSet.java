/*
 * Keeps four side styles plus enabled, active, focusable and per-side compact flags, and moves
 * them through a ByteBuffer as one tagged field group. Each side style is built lazily from its
 * compact flag on the first get, so calling a getter changes what writeFields emits and what
 * equals compares. clone copies each non-null side style. equals and hashCode cover the same seven
 * flags and four styles, which keeps them consistent.
 */
package app.layout;

import app.codec2.ValueUtils;
import app.codec2.Serializer;
import app.hash.HashCodeBuilder;
import protocol.BaseRuntimeException;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class StyleSet extends BaseMessage implements Cloneable {
  private ProductFilter leftStyle;
  private ProductFilter rightStyle;
  private ProductFilter topStyle;
  private ProductFilter bottomStyle;

  private boolean enabled = true;

  /**
   * The compact flags seed new side styles in the getters, and they are still read, written and
   * compared.
   */
  @Deprecated
  private boolean leftCompact = true;

  @Deprecated
  private boolean rightCompact = true;

  private boolean active = true;

  @Deprecated
  private boolean topCompact = true;

  @Deprecated
  private boolean bottomCompact = true;
  private boolean focusable = true;

  @Override
  public final Object clone() {
    return copyState();
  }

  public final ProductFilter getLeftStyle() {
    // The getter sets the field. Once it has been called, writeFields writes this side and
    // equals sees a non-null value.
    if (this.leftStyle == null) {
      this.leftStyle = new ProductFilter(this.leftCompact);
    }
    return this.leftStyle;
  }

  public final ProductFilter getRightStyle() {
    if (this.rightStyle == null) {
      this.rightStyle = new ProductFilter(this.rightCompact);
    }
    return this.rightStyle;
  }

  public final ProductFilter getTopStyle() {
    if (this.topStyle == null) {
      this.topStyle = new ProductFilter(this.topCompact);
    }
    return this.topStyle;
  }

  public final ProductFilter getBottomStyle() {
    if (this.bottomStyle == null) {
      this.bottomStyle = new ProductFilter(this.bottomCompact);
    }
    return this.bottomStyle;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final boolean isActive() {
    return this.active;
  }

  /**
   * Makes a shallow copy through super.clone, then replaces each non-null side style with its
   * copy() result so the clone does not hold the same style objects. Null sides stay null and are
   * still built lazily later.
   */
  private StyleSet copyState() {
    try {
      StyleSet copy = (StyleSet) super.clone();

      copy.leftStyle = (this.leftStyle == null ? null : this.leftStyle.copy());
      copy.topStyle = (this.topStyle == null ? null : this.topStyle.copy());
      copy.rightStyle = (this.rightStyle == null ? null : this.rightStyle.copy());
      copy.bottomStyle = (this.bottomStyle == null ? null : this.bottomStyle.copy());
      return copy;

    } catch (CloneNotSupportedException ex) {
      // The checked CloneNotSupportedException is rethrown unchecked, so clone needs no throws
      // clause.
      throw new BaseRuntimeException(ex);
    }
  }

  @Override
  public final boolean equals(Object o) {
    // instanceof also rejects null, so equals(null) returns false.
    if (!(o instanceof StyleSet)) {
      return false;
    }
    StyleSet other = (StyleSet) o;
    boolean sameFlags = other.active == active
      && other.enabled == enabled
      && other.leftCompact == leftCompact
      && other.rightCompact == rightCompact
      && other.topCompact == topCompact
      && other.bottomCompact == bottomCompact
      && other.focusable == focusable;
    // The flags are compared first, so the style comparisons run only when every flag matches.
    return sameFlags && ValueUtils.areEqual(rightStyle, other.rightStyle) && ValueUtils.areEqual(bottomStyle, other.bottomStyle)
      && ValueUtils.areEqual(topStyle, other.topStyle) && ValueUtils.areEqual(leftStyle, other.leftStyle);
  }

  @Override
  public final int hashCode() {
    // Uses the same eleven values as equals, so equal sets produce equal hashes.
    return new HashCodeBuilder().append(active).append(enabled).append(leftCompact).append(rightCompact).append(topCompact)
      .append(bottomCompact).append(focusable).append(rightStyle).append(bottomStyle).append(topStyle).append(leftStyle).hashCode();
  }

  @Override
  public final short getTypeId() {
    return 2502;
  }

  @Override
  public final int readFields(ByteBuffer bb) {
    int fieldCount = super.readFields(bb);
    // The signed count byte sets how many tagged entries for this class follow.
    byte i = bb.get();
    while (i-- > 0) {
      int fieldGroup = Serializer.readFieldGroup(bb);
      int code = bb.getInt();
      int check = bb.position();
      switch (code) {
        case 49302130:
          this.focusable = Serializer.readBoolean(bb);
          break;
        case -739047448:
          // deserialize returns the next message, which must be a ProductFilter; any other type
          // fails the cast with ClassCastException.
          this.rightStyle = (ProductFilter) deserialize(bb);
          break;
        case 1632695555:
          this.bottomStyle = (ProductFilter) deserialize(bb);
          break;
        case -927446762:
          this.active = Serializer.readBoolean(bb);
          break;
        case 547956393:
          this.leftStyle = (ProductFilter) deserialize(bb);
          break;
        case -680142282:
          this.leftCompact = Serializer.readBoolean(bb);
          break;
        case -1794232045:
          this.rightCompact = Serializer.readBoolean(bb);
          break;
        case -1959022654:
          this.bottomCompact = Serializer.readBoolean(bb);
          break;
        case -1689642014:
          this.enabled = Serializer.readBoolean(bb);
          break;
        case 884771523:
          this.topCompact = Serializer.readBoolean(bb);
          break;
        case 616052194:
          this.topStyle = (ProductFilter) deserialize(bb);
          break;
        // An unrecognised code goes to addExtraField instead of failing the read.
        default:
          addExtraField(bb, fieldGroup, code, fieldCount);
      }
      readExtraField(bb, check, fieldGroup, code);
    }
    return fieldCount + 1;
  }

  @Override
  public final int writeFields(ByteBuffer bb) {
    // Seven flags are always written, and each of the four side styles adds one entry when
    // non-null, so the count runs from 7 to 11.
    byte writeCount = 0;
    int fieldCount = super.writeFields(bb);
    int lengthPos = writeLengthPlaceholder(bb);
    int headerPos = writeHeaderPlaceholder(bb, -927446762);
    Serializer.write(this.active, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1689642014);
    Serializer.write(this.enabled, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -680142282);
    Serializer.write(this.leftCompact, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1794232045);
    Serializer.write(this.rightCompact, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 884771523);
    Serializer.write(this.topCompact, bb);
    patchLength(bb, headerPos);
    // Counts the five flags written above; bottomCompact and focusable are counted just before
    // their own entries below.
    writeCount += 5;
    if (this.leftStyle != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 547956393);
      // The style writes itself with toBytes between the header and patchLength, the same framing
      // the flag entries use.
      this.leftStyle.toBytes(bb);
      patchLength(bb, headerPos);
    }
    if (this.topStyle != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 616052194);
      this.topStyle.toBytes(bb);
      patchLength(bb, headerPos);
    }
    ++writeCount;
    headerPos = writeHeaderPlaceholder(bb, -1959022654);
    Serializer.write(this.bottomCompact, bb);
    patchLength(bb, headerPos);
    if (this.rightStyle != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, -739047448);
      this.rightStyle.toBytes(bb);
      patchLength(bb, headerPos);
    }
    if (this.bottomStyle != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 1632695555);
      this.bottomStyle.toBytes(bb);
      patchLength(bb, headerPos);
    }
    ++writeCount;
    headerPos = writeHeaderPlaceholder(bb, 49302130);
    Serializer.write(this.focusable, bb);
    patchLength(bb, headerPos);
    // Example: if only getLeftStyle has been called, writeCount is 5 + 1 + 1 + 1 = 8, counting
    // leftStyle, bottomCompact and focusable after the first five flags.
    writeFieldGroup(bb, writeCount, lengthPos, fieldCount);
    return fieldCount + 1;
  }
}
