/*
 * Holds a panel's layout settings and moves them to and from a ByteBuffer as one tagged field
 * group. The settings cover sizes, bounds, grid and split values, flags, arrays and text.
 * readFields walks the entries, sets each field whose code it knows, and leaves every absent field
 * at its initializer, so defaults such as preferredWidth 420 or ratios {25, 75} survive a read
 * that lacks them. writeFields always writes the 27 primitive fields and adds the six reference
 * fields only when non-null, tallying each entry into writeCount for writeFieldGroup.
 */
package app.layout;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class PanelLayout extends BaseMessage {
  private byte mode;
  private byte[] data;
  private Integer[] rowHeights;
  private String label;
  private boolean collapsible;
  private boolean floating = true;
  private String title;
  private boolean locked;
  /**
   * 2147483647 is Integer.MAX_VALUE. The same initial value is used for the min and max sizes, the
   * bounds, the stretch values and splitPosition, and readFields keeps it for any of these that
   * the buffer does not contain.
   */
  private int maxWidth = 2147483647;
  private int maxHeight = 2147483647;

  private int minWidth = 2147483647;
  private int minHeight = 2147483647;

  private int preferredWidth = 420;
  private int preferredHeight = 280;

  private int boundsX = 2147483647;
  private int boundsY = 2147483647;

  private int defaultWidth = 420;
  private int defaultHeight = 280;

  private int stretchX = 2147483647;
  private int stretchY = 2147483647;

  private boolean snapEnabled = false;
  private boolean resizable = true;
  private int spacing = 0;
  private boolean autoHide;
  private int columns = 5;
  private int rows = 1;
  private boolean compact = false;
  /**
   * ratios and columnWeights start as two-element arrays. A null array is skipped on write, so a
   * reader whose instance starts from these initializers gets these arrays back, not null.
   */
  private int[] ratios = {25, 75};
  private int splitPosition = 2147483647;
  private int[] columnWeights = {50, 50};
  private boolean transparent = false;
  private boolean opaque = true;
  private boolean animated = true;

  @Override
  public final short getTypeId() {
    return 2501;
  }

  @Override
  public final int readFields(ByteBuffer bb) {
    int fieldCount = super.readFields(bb);
    // One signed count byte gives the number of entries in this group; each entry is a field
    // group, an int code and then the value.
    byte i = bb.get();
    while (i-- > 0) {
      int fieldGroup = Serializer.readFieldGroup(bb);
      int code = bb.getInt();
      // check records where the value starts and is passed to readExtraField after the switch,
      // together with the group and code.
      int check = bb.position();
      switch (code) {
        case 3619493:
          this.mode = Serializer.readByte(bb);
          break;
        // A length prefix is followed by exactly that many raw bytes; ByteBuffer.get throws
        // BufferUnderflowException if fewer remain.
        case 684392032: {
          int dataCount = Serializer.readLength(bb);
          this.data = new byte[dataCount];
          bb.get(this.data);
          break;
        }
        case -1427703140: {
          int dataCount = Serializer.readLength(bb);
          // Any earlier array is replaced, not merged, even when the new count is smaller.
          this.columnWeights = new int[dataCount];
          for (int ext = 0; ext < dataCount; ext++) {
            int value = Serializer.readInt(bb);
            this.columnWeights[ext] = value;
          }
          break;
        }
        case 2055978879:
          this.spacing = Serializer.readInt(bb);
          break;
        case -1054480959:
          this.opaque = Serializer.readBoolean(bb);
          break;
        case 1955899063:
          this.transparent = Serializer.readBoolean(bb);
          break;
        case 3801:
          this.minHeight = Serializer.readInt(bb);
          break;
        case -184610905:
          this.splitPosition = Serializer.readInt(bb);
          break;
        // Elements are read with readInteger into a boxed array, one per counted slot; a count of
        // 0 yields an empty array, not null.
        case -1909143294: {
          int dataCount = Serializer.readLength(bb);
          this.rowHeights = new Integer[dataCount];
          for (int ext = 0; ext < dataCount; ext++) {
            Integer value = Serializer.readInteger(bb);
            this.rowHeights[ext] = value;
          }
          break;
        }
        case -958172954:
          this.snapEnabled = Serializer.readBoolean(bb);
          break;
        case -85393216:
          this.collapsible = Serializer.readBoolean(bb);
          break;
        case -2095811475:
          this.locked = Serializer.readBoolean(bb);
          break;
        case 1563991226:
          this.stretchY = Serializer.readInt(bb);
          break;
        case 802788331:
          this.maxHeight = Serializer.readInt(bb);
          break;
        case 1348193843:
          this.autoHide = Serializer.readBoolean(bb);
          break;
        case 1057278021:
          this.defaultWidth = Serializer.readInt(bb);
          break;
        case 1230413387:
          this.animated = Serializer.readBoolean(bb);
          break;
        case 315736015:
          this.preferredHeight = Serializer.readInt(bb);
          break;
        case -1863375256:
          this.resizable = Serializer.readBoolean(bb);
          break;
        case 1194633307:
          this.title = Serializer.readString(bb);
          break;
        case 1330153670:
          this.floating = Serializer.readBoolean(bb);
          break;
        case 1563991195:
          this.stretchX = Serializer.readInt(bb);
          break;
        case -574230294:
          this.compact = Serializer.readBoolean(bb);
          break;
        case -2017114488:
          this.defaultHeight = Serializer.readInt(bb);
          break;
        case -436979841:
          this.rows = Serializer.readInt(bb);
          break;
        case 3770:
          this.minWidth = Serializer.readInt(bb);
          break;
        case 116079:
          this.label = Serializer.readString(bb);
          break;
        case -1395570309: {
          int dataCount = Serializer.readLength(bb);
          this.ratios = new int[dataCount];
          for (int ext = 0; ext < dataCount; ext++) {
            int value = Serializer.readInt(bb);
            this.ratios[ext] = value;
          }
          break;
        }
        case -788034772:
          this.maxWidth = Serializer.readInt(bb);
          break;
        case -1682190328:
          this.columns = Serializer.readInt(bb);
          break;
        case 24152606:
          this.preferredWidth = Serializer.readInt(bb);
          break;
        case 2039140706:
          this.boundsX = Serializer.readInt(bb);
          break;
        case 2039140737:
          this.boundsY = Serializer.readInt(bb);
          break;
        // An unrecognised code is handed to addExtraField rather than failing the read.
        default:
          addExtraField(bb, fieldGroup, code, fieldCount);
      }
      readExtraField(bb, check, fieldGroup, code);
    }
    // Returns one more than the count from super.readFields, as writeFields does.
    return fieldCount + 1;
  }

  @Override
  public final int writeFields(ByteBuffer bb) {
    // writeCount is a byte, and the most it can reach is 27 fixed entries plus 6 optional ones,
    // which is 33. Example: with title, rowHeights and data null and the other references set, the
    // total is 27 + 3 = 30.
    byte writeCount = 0;
    int fieldCount = super.writeFields(bb);
    int lengthPos = writeLengthPlaceholder(bb);
    // Each entry follows the same three steps: a header carrying the field code, then the value,
    // then patchLength given the header position once the value is in the buffer.
    int headerPos = writeHeaderPlaceholder(bb, -2095811475);
    Serializer.write(this.locked, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1863375256);
    Serializer.write(this.resizable, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -85393216);
    Serializer.write(this.collapsible, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1330153670);
    Serializer.write(this.floating, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -436979841);
    Serializer.write(this.rows, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 2055978879);
    Serializer.write(this.spacing, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -574230294);
    Serializer.write(this.compact, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1348193843);
    Serializer.write(this.autoHide, bb);
    patchLength(bb, headerPos);
    // The eight unconditional entries above are counted in one step; each conditional block below
    // adds its own one.
    writeCount += 8;
    if (this.title != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 1194633307);
      Serializer.writeString(this.title, bb);
      patchLength(bb, headerPos);
    }
    headerPos = writeHeaderPlaceholder(bb, 315736015);
    Serializer.write(this.preferredHeight, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 24152606);
    Serializer.write(this.preferredWidth, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 2039140706);
    Serializer.write(this.boundsX, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 2039140737);
    Serializer.write(this.boundsY, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 802788331);
    Serializer.write(this.maxHeight, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -958172954);
    Serializer.write(this.snapEnabled, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1682190328);
    Serializer.write(this.columns, bb);
    patchLength(bb, headerPos);
    // Counts the seven fixed entries from preferredHeight through columns.
    writeCount += 7;
    if (this.rowHeights != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, -1909143294);
      Serializer.writeLength(this.rowHeights.length, bb);
      // Each element is unboxed with intValue, so the array must hold no null entries when it is
      // written.
      for (Integer rowHeight : rowHeights) {
        Serializer.write(rowHeight.intValue(), bb);
      }
      patchLength(bb, headerPos);
    }
    if (this.ratios != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, -1395570309);
      Serializer.writeLength(this.ratios.length, bb);
      for (int ratio : ratios) {
        Serializer.write(ratio, bb);
      }
      patchLength(bb, headerPos);
    }
    headerPos = writeHeaderPlaceholder(bb, 1230413387);
    Serializer.write(this.animated, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1955899063);
    Serializer.write(this.transparent, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -1054480959);
    Serializer.write(this.opaque, bb);
    patchLength(bb, headerPos);
    // Counts animated, transparent and opaque.
    writeCount += 3;
    if (this.columnWeights != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, -1427703140);
      Serializer.writeLength(this.columnWeights.length, bb);
      for (int columnWeight : columnWeights) {
        Serializer.write(columnWeight, bb);
      }
      patchLength(bb, headerPos);
    }
    // splitPosition is always written, so it is counted ahead of its entry.
    ++writeCount;
    headerPos = writeHeaderPlaceholder(bb, -184610905);
    Serializer.write(this.splitPosition, bb);
    patchLength(bb, headerPos);
    if (this.data != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 684392032);
      Serializer.writeLength(this.data.length, bb);
      bb.put(this.data);
      patchLength(bb, headerPos);
    }

    headerPos = writeHeaderPlaceholder(bb, -2017114488);
    Serializer.write(this.defaultHeight, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1057278021);
    Serializer.write(this.defaultWidth, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1563991195);
    Serializer.write(this.stretchX, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 1563991226);
    Serializer.write(this.stretchY, bb);
    patchLength(bb, headerPos);
    // Counts the four fixed default and stretch entries.
    writeCount += 4;
    if (this.label != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 116079);
      Serializer.writeString(this.label, bb);
      patchLength(bb, headerPos);
    }
    headerPos = writeHeaderPlaceholder(bb, 3619493);
    Serializer.write(this.mode, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, -788034772);
    Serializer.write(this.maxWidth, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 3770);
    Serializer.write(this.minWidth, bb);
    patchLength(bb, headerPos);
    headerPos = writeHeaderPlaceholder(bb, 3801);
    Serializer.write(this.minHeight, bb);
    patchLength(bb, headerPos);
    // Counts mode, maxWidth, minWidth and minHeight, bringing the total to the number of entries
    // written in this group.
    writeCount += 4;
    writeFieldGroup(bb, writeCount, lengthPos, fieldCount);
    return fieldCount + 1;
  }
}
