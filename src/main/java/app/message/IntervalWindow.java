/*
 * Encodes and decodes a pair of longs, start and end, as two keyed field records after the base
 * class's fields, under type id 2921. start uses key 506342240, the same key as StampedText.stamp.
 * Both records are always written.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class IntervalWindow
    extends app.message.AbstractMessage
{
    private long start;
    private long end;
    
    
    @Override
    public final short getTypeId() {
        return 2921;
    }
    
    
    @Override
    public final int readFields(ByteBuffer buffer) {
        int readIndex = super.readFields(buffer);
        byte fieldCount = buffer.get();

        for (byte i = 0; i < fieldCount; ++i) {
            int fieldType = Serializer.readFieldType(buffer);
            int fieldName = buffer.getInt();
            // This position is taken just past the key and goes to readExtraField once the value
            // has been read.
            int recordIndex = buffer.position();
            
            // Either order of the two records fills the fields, and a missing key leaves its field
            // unchanged.
            switch (fieldName) {
                case -147152236:
                    this.end = Serializer.readLong(buffer);
                    break;
                case 506342240:
                    this.start = Serializer.readLong(buffer);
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
        // The count is fixed at 2 because both longs are always written; adding a field means
        // raising this constant.
        byte fieldCount = 2;
        
        int recordIndex = this.writeHeaderPlaceholder(parts, 506342240);
        Serializer.write(this.start, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -147152236);
        Serializer.write(this.end, parts);
        this.patchLength(parts, recordIndex);
        
        // recordTail, the count and the base writeFields result all go to writeFieldGroup after
        // the last record.
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);
        
        return writeIndex + 1;
    }
}
