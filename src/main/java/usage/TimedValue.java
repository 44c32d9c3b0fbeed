/*
 * Tagged message of type id 339 holding a long time value and an int count. Each field is written
 * behind a tagged header that is patched once the value is written. Fields are read back by tag,
 * so their order does not matter, and unknown tags go to addExtraField.
 */
package usage;

import app.codec2.Formats;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public class TimedValue extends BaseMessage{

    private long timeValue;
    private int count;

    @Override
    public final short getTypeId() {
        return 339;
    }

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(TimedValue.class.getSimpleName())).append("(").append(Formats.formatBytes((double)this.timeValue)).append(", ").append(this.count).append(")").toString();
    }

    // Field tags: -911393038 is the count, 550418516 the time value.
    @Override
    public final int readFields(ByteBuffer buffer) {
        int size = super.readFields(buffer);
        // The field count is a signed byte, so at most 127 fields are read, and a negative count
        // reads none.
        byte fieldCount = buffer.get();

        for(int i = 0; i < fieldCount; ++i) {
            int kind = Serializer.readKind(buffer);
            int tag = buffer.getInt();
            // The position after the tag marks the start of the payload and is passed to
            // readExtraField for every field, known or not.
            int position = buffer.position();
            switch(tag) {
            case 550418516:
                this.timeValue = Serializer.readLong(buffer);
                break;
            case -911393038:
                this.count = Serializer.readInt(buffer);
                break;
            default:
                this.addExtraField(buffer, kind, tag, size);
            }

            this.readExtraField(buffer, position, kind, tag);
        }

        return size + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int base = super.writeFields(buffer);
        int lengthPosition = this.writeLengthPlaceholder(buffer);
        int headerPosition = this.writeHeaderPlaceholder(buffer, -911393038);
        Serializer.writeInt(this.count, buffer);
        this.patchLength(buffer, headerPosition);
        headerPosition = this.writeHeaderPlaceholder(buffer, 550418516);
        Serializer.writeLong(this.timeValue, buffer);
        this.patchLength(buffer, headerPosition);
        // The byte 2 equals the number of fields written above.
        this.writeFieldGroup(buffer, (byte)2, lengthPosition, base);
        return base + 1;
    }
}
