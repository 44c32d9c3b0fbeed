/*
 * Encodes and decodes a single long as one keyed field record after the base class's fields, under
 * type id 2940. The class is marked @Deprecated, so compilers warn wherever it is used. Its key,
 * 97434231, is also read and written by TimestampValue.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

@Deprecated
public final class LegacyTimestamp
    extends app.message.AbstractMessage
{
    private long stamp;

    
    @Override
    public final short getTypeId() {
        return 2940;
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

            // Only key 97434231 sets stamp; any other key goes to addExtraField.
            switch(fieldName) {
            case 97434231:
                this.stamp = Serializer.readLong(buffer);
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
        // The count is 1 because the long is always written.
        byte fieldCount = 1;
        
        int recordIndex = this.writeHeaderPlaceholder(parts, 97434231);
        Serializer.write(this.stamp, parts);
        this.patchLength(parts, recordIndex);
        
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);

        return writeIndex + 1;
    }
}
