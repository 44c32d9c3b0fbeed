/*
 * Encodes and decodes a single long as one keyed field record after the base class's fields, under
 * type id 2968. readFields sets value only for key 97434231 and sends every other key to
 * addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

/**
 * Its single long uses key 97434231, as LegacyTimestamp does. Field records from the two classes
 * therefore look the same, and only getTypeId differs.
 */
public final class TimestampValue
    extends app.message.AbstractMessage
{
    private long value;
    
    
    @Override
    public final short getTypeId() {
        return 2968;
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

            switch(fieldName) {
            case 97434231:
                this.value = Serializer.readLong(buffer);
                break;
            default:
                this.addExtraField(buffer, fieldType, fieldName, readIndex);
            }

            // readExtraField gets the position just past the key, for the matched key and
            // unmatched keys alike.
            this.readExtraField(buffer, recordIndex, fieldType, fieldName);
        }

        // The result is the base result plus one, the same as writeFields returns.
        return readIndex + 1;
    }
    
    
    @Override
    public final int writeFields(ByteBuffer parts) {
        int writeIndex = super.writeFields(parts);
        int recordTail = this.writeLengthPlaceholder(parts);
        // The count is 1 because the long is always written.
        byte fieldCount = 1;
        
        int recordIndex = this.writeHeaderPlaceholder(parts, 97434231);
        Serializer.write(this.value, parts);
        this.patchLength(parts, recordIndex);
        
        // The count, recordTail and the base writeFields result all go to writeFieldGroup after
        // the record.
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);
        
        return writeIndex + 1;
    }
}
