/*
 * Collects up to three timestamped trace messages and encodes them as a tagged-field message of
 * type 2801. The no-argument constructor captures System.nanoTime as the start and allocates three
 * slots, and addMessage records each message with its elapsed time. writeFields always emits
 * startNanos, count and level, and emits each array only when it is non-null, each under an int
 * tag with a size patched afterwards. readFields loops over the member count, matching tags and
 * passing unknown ones to addExtraField.
 */
package app.codec2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.serial.reader.BaseMessage;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class TraceMessage extends BaseMessage {

  private static final Logger logger = LoggerFactory.getLogger(TraceMessage.class);

  private long startNanos;

  private int count;
  private long[] timestampsNanos;
  private String[] messages;
  private long[] durations;
  private long[] offsets;
  private int level = 1;

  /**
   * The tag is not stored and the arrays stay null until readFields fills them, so addMessage
   * before decoding throws NullPointerException.
   */
  public TraceMessage(byte tag) {
    count = 0;
  }

  /**
   * Three slots, so a fourth addMessage throws ArrayIndexOutOfBoundsException; durations and
   * offsets stay null and are not written.
   */
  private TraceMessage(long startNanos) {
    count = 0;
    timestampsNanos = new long[3];
    this.startNanos = startNanos;

    // Empty strings mean writeFields sends three strings even before any addMessage call.
    messages = new String[3];
    for (int i = 0; i < messages.length; ++i) {
      messages[i] = "";
    }
  }

  public TraceMessage() {
    this(System.nanoTime());
  }

  public final void addMessage(String message) {
    assert message != null;

    // Elapsed time since startNanos: a start of 1000 and a current time of 1500 store 500 at the
    // same index as the message.
    timestampsNanos[count] = System.nanoTime() - startNanos;
    messages[count++] = message;
  }

  @Override
  public final short getTypeId() {
    return (short) 2801;
  }

  @Override
  public final int readFields(ByteBuffer buf) {
    // Superclass fields come first; its count feeds both the return value and addExtraField.
    int read = super.readFields(buf);

    // read the message header
    byte memberCount = buf.get();
    
    // read all the members
    for (int i = 0; i < memberCount; ++i) {
      // read the member header
      int fieldSize = Serializer.readSize(buf);
      // Each member header is a size, then the int tag that writeFields chose.
      int tag = buf.getInt();

      // save where the member data starts
      int start = buf.position();

      // read the member data
      switch (tag) {
        case 3016401: // startNanos
          startNanos = Serializer.readLong(buf);
          break;
        case -602415628: { // messages
          // Rejecting lengths above the remaining bytes stops a corrupt length from allocating a
          // huge array; for example, 1000 with 8 bytes left throws.
          int length = checkLength(Serializer.readLength(buf), buf);

          // read the field
          messages = new String[length];
          for (int n0 = 0; n0 < length; ++n0) {
            String item = Serializer.readString(buf);
            messages[n0] = item;
          }
          break;
        }
        case 1126940025: // count
          // Read as stored; nothing checks it against the array lengths.
          count = Serializer.readInt(buf);
          break;
        case 844740128: { // durations
          int length = checkLength(Serializer.readLength(buf), buf);

          // read the field
          durations = new long[length];
          for (int n0 = 0; n0 < length; ++n0) {
            long item = Serializer.readLong(buf);
            durations[n0] = item;
          }
          break;
        }
        case -362243017: { // timestampsNanos
          int length = checkLength(Serializer.readLength(buf), buf);

          // read the field
          timestampsNanos = new long[length];
          for (int n0 = 0; n0 < length; ++n0) {
            long item = Serializer.readLong(buf);
            timestampsNanos[n0] = item;
          }
          break;
        }
        case -1077615828: // level
          level = Serializer.readInt(buf);
          break;
        case 1064538126: { // offsets
          int length = checkLength(Serializer.readLength(buf), buf);

          // read the field
          offsets = new long[length];
          for (int n0 = 0; n0 < length; ++n0) {
            long item = Serializer.readLong(buf);
            offsets[n0] = item;
          }
          break;
        }
        // Unrecognised tags are handed to addExtraField with their size, tag and the superclass
        // count.
        default:
          // read the extra field data
          addExtraField(buf, fieldSize, tag, read);
          break;
      }

      // skip any extra data
      readExtraField(buf, start, fieldSize, tag);
    }
    return read + 1;
  }

  /**
   * Negative lengths also throw, as BufferUnderflowException rather than an argument error.
   */
  private static int checkLength(int length, ByteBuffer buf) {
    // every element occupies at least one byte of the remaining data
    if (length < 0 || length > buf.remaining()) {
      throw new BufferUnderflowException();
    }
    return length;
  }

  @Override
  public final int writeFields(ByteBuffer scratch) {
    int written = super.writeFields(scratch);
    // Reserved position, later filled by writeFieldGroup once the member count is known.
    int lengthPos = writeLengthPlaceholder(scratch);
    // Starts at one for startNanos, which is always written.
    byte memberCount = 1;

    // write all the members
    {
      // add the field
      int sizePos = writeHeaderPlaceholder(scratch, 3016401);
      Serializer.writeLong(startNanos, scratch);
      // Patching after the value makes the size cover exactly the bytes just written.
      patchLength(scratch, sizePos);
    }
    // Null arrays are left out, and memberCount is raised only for members actually written.
    if (messages != null) {
      memberCount++;

      // add the field
      int sizePos = writeHeaderPlaceholder(scratch, -602415628);
      Serializer.writeLength(messages.length, scratch);
      for (String value : messages) {
        Serializer.writeString(value, scratch);
      }
      patchLength(scratch, sizePos);
    }
    {
      memberCount++;

      // add the field
      int sizePos = writeHeaderPlaceholder(scratch, 1126940025);
      Serializer.writeInt(count, scratch);
      patchLength(scratch, sizePos);
    }
    if (durations != null) {
      memberCount++;

      // add the field
      int sizePos = writeHeaderPlaceholder(scratch, 844740128);
      Serializer.writeLength(durations.length, scratch);
      for (long value : durations) {
        Serializer.writeLong(value, scratch);
      }
      patchLength(scratch, sizePos);
    }
    if (timestampsNanos != null) {
      memberCount++;

      // add the field
      int sizePos = writeHeaderPlaceholder(scratch, -362243017);
      Serializer.writeLength(timestampsNanos.length, scratch);
      for (long value : timestampsNanos) {
        Serializer.writeLong(value, scratch);
      }
      patchLength(scratch, sizePos);
    }
    {
      memberCount++;

      // add the field
      int sizePos = writeHeaderPlaceholder(scratch, -1077615828);
      Serializer.writeInt(level, scratch);
      patchLength(scratch, sizePos);
    }
    if (offsets != null) {
      memberCount++;

      // add the field
      int sizePos = writeHeaderPlaceholder(scratch, 1064538126);
      Serializer.writeLength(offsets.length, scratch);
      for (long value : offsets) {
        Serializer.writeLong(value, scratch);
      }
      patchLength(scratch, sizePos);
    }
    // memberCount must equal the number of headers written, as readFields loops once per counted
    // member.
    writeFieldGroup(scratch, memberCount, lengthPos, written);
    // Plus one, matching the value readFields returns.
    return written + 1;
  }
}
