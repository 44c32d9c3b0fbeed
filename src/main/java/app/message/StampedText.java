/*
 * Encodes and decodes a long and a string as keyed field records after the base class's fields,
 * under type id 2920. The long uses key 506342240, the same key as IntervalWindow.start. The
 * string is written only when it is non-null.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class StampedText
    extends app.message.AbstractMessage
{
    private String text;
    private long stamp;
    
    
    @Override
    public final short getTypeId() {
        return 2920;
    }
    
    
    @Override
    public final int readFields(ByteBuffer buffer) {
        int readIndex = super.readFields(buffer);
        // A count byte that reads as negative, or one of 0, means no records are read.
        byte fieldCount = buffer.get();

        for (byte i = 0; i < fieldCount; ++i) {
            int fieldType = Serializer.readFieldType(buffer);
            int fieldName = buffer.getInt();
            int recordIndex = buffer.position();

            // Records may come in either order, and a missing text record leaves text at its
            // previous value.
            switch(fieldName) {
            case 506342240:
                this.stamp = Serializer.readLong(buffer);
                break;
            case -1483174486:
                this.text = Serializer.readString(buffer);
                break;
            default:
                this.addExtraField(buffer, fieldType, fieldName, readIndex);
            }

            this.readExtraField(buffer, recordIndex, fieldType, fieldName);
        }

        return readIndex + 1;
    }
    
    
    @Override
    public final int writeFields(ByteBuffer parts) {
        int writeIndex = super.writeFields(parts);
        int recordTail = this.writeLengthPlaceholder(parts);
        // The count starts at 1 for the stamp record, which is always written.
        byte fieldCount = 1;
        
        int recordIndex = this.writeHeaderPlaceholder(parts, 506342240);
        Serializer.write(this.stamp, parts);
        this.patchLength(parts, recordIndex);
        
        // A null text adds no record, so the count stays at 1; a non-null text makes it 2.
        if (this.text != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, -1483174486);
            Serializer.writeString(this.text, parts);
            this.patchLength(parts, recordIndex);
        }
        
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);

        return writeIndex + 1;
    }
}
