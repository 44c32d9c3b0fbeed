/*
 * Holds nine panel options, a kind byte and eight flags, and moves them through a ByteBuffer as
 * one tagged field group. writeFields writes every field, so the count it passes to
 * writeFieldGroup is the constant 9. readFields assigns each field by code and leaves missing ones
 * at their initial values: true for the three show flags, false or 0 for the rest.
 */
package app.layout;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class PanelOptions extends BaseMessage {
  private byte kind;
  private boolean sticky;
  private boolean draggable;
  private boolean closable;
  private boolean floatable;
  private boolean dockable;
  private boolean showTitle = true;
  private boolean showBorder = true;
  private boolean showCaption = true;

  @Override
  public final short getTypeId() {
    return 2510;
  }

  @Override
  public final int readFields(ByteBuffer bb) {
    int fieldCount = super.readFields(bb);
    // The signed count byte bounds the loop. Entries may arrive in any order, because each one is
    // matched by its code rather than its position.
    byte i = bb.get();
    while (i-- > 0) {
      int fieldGroup = Serializer.readFieldGroup(bb);
      int code = bb.getInt();
      int check = bb.position();
      switch (code) {
        case 1229945720:
          this.showTitle = Serializer.readBoolean(bb);
          break;
        case -1242023400:
          this.showCaption = Serializer.readBoolean(bb);
          break;
        case -1766690753:
          this.closable = Serializer.readBoolean(bb);
          break;
        case -504186944:
          this.sticky = Serializer.readBoolean(bb);
          break;
        case 1993984925:
          this.showBorder = Serializer.readBoolean(bb);
          break;
        case 1725211400:
          this.floatable = Serializer.readBoolean(bb);
          break;
        case -1359850916:
          this.kind = Serializer.readByte(bb);
          break;
        case 1215203368:
          this.draggable = Serializer.readBoolean(bb);
          break;
        case -1484136580:
          this.dockable = Serializer.readBoolean(bb);
          break;
        // Codes this class does not know go to addExtraField; readExtraField still runs for every
        // entry afterward.
        default:
          addExtraField(bb, fieldGroup, code, fieldCount);
      }
      readExtraField(bb, check, fieldGroup, code);
    }
    // One more than the superclass count, matching what writeFields returns.
    return fieldCount + 1;
  }

  @Override
  public final int writeFields(ByteBuffer bb) {
    int fieldCount = super.writeFields(bb);
    // lengthPos marks the reserved spot that writeFieldGroup receives after all nine entries are
    // written.
    int lengthPos = writeLengthPlaceholder(bb);

    // The write order differs from the read switch order, which works because each entry carries
    // its code in its header.
    int headerPos = writeHeaderPlaceholder(bb, 1215203368);
    Serializer.write(this.draggable, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -504186944);
    Serializer.write(this.sticky, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1766690753);
    Serializer.write(this.closable, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1359850916);
    Serializer.write(this.kind, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1229945720);
    Serializer.write(this.showTitle, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1725211400);
    Serializer.write(this.floatable, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1484136580);
    Serializer.write(this.dockable, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1242023400);
    Serializer.write(this.showCaption, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1993984925);
    Serializer.write(this.showBorder, bb);
    patchLength(bb, headerPos);
    // all nine fields are always written
    writeFieldGroup(bb, (byte) 9, lengthPos, fieldCount);
    return fieldCount + 1;
  }
}
