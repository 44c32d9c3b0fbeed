/*
 * Encodes and decodes a pair of longs, start and end, as two keyed field records after the base
 * class's fields, under type id 2919. It has the same two fields as IntervalWindow but uses
 * different keys, so each class sends the other's records to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class RangeWindow
    extends app.message.AbstractMessage
{
    private long start;
    private long end;
    
    
    @Override
    public final short getTypeId() {
        return 2919;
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

            // The two keys differ by one, so taking the wrong constant swaps start and end on
            // read.
            switch(fieldName) {
            case -600094381:
                this.start = Serializer.readLong(buffer);
                break;
            case -600094380:
                this.end = Serializer.readLong(buffer);
                break;
            default:
                this.addExtraField(buffer, fieldType, fieldName, readIndex);
            }
            
            this.readExtraField(buffer, recordIndex, fieldType, fieldName);
        }

        // The result is the base result plus one, matching writeFields.
        return readIndex + 1;
    }
    
    
    @Override
    public final int writeFields(ByteBuffer parts) {
        int writeIndex = super.writeFields(parts);
        int recordTail = this.writeLengthPlaceholder(parts);
        // The count is fixed at 2 because both longs are always written.
        byte fieldCount = 2;
        
        int recordIndex = this.writeHeaderPlaceholder(parts, -600094381);
        Serializer.write(this.start, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -600094380);
        Serializer.write(this.end, parts);
        this.patchLength(parts, recordIndex);
        
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);
        
        return writeIndex + 1;
    }
}
