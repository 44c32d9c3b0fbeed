/*
 * Encodes and decodes a single int count as one keyed field record after the base class's fields,
 * under type id 2953. readFields and writeFields each call the base version first and follow the
 * same record layout as the other message classes here.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class CounterValue
    extends app.message.AbstractMessage
{
    private int count;
    
    
    @Override
    public final short getTypeId() {
        return 2953;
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

            // Only key 2000710098 sets count; any other key goes to addExtraField, and if the key
            // never arrives, count keeps its previous value.
            switch(fieldName) {
            case 2000710098:
                this.count = Serializer.readInt(buffer);
                break;
            default:
                this.addExtraField(buffer, fieldType, fieldName, readIndex);
            }

            this.readExtraField(buffer, recordIndex, fieldType, fieldName);
        }

        // The result is the base result plus one, the same value writeFields returns.
        return readIndex + 1;
    }
    
    
    @Override
    public final int writeFields(ByteBuffer parts) {
        int writeIndex = super.writeFields(parts);
        int recordTail = this.writeLengthPlaceholder(parts);
        // The count is fixed at 1 because the int record is always written.
        byte fieldCount = 1;
        
        int recordIndex = this.writeHeaderPlaceholder(parts, 2000710098);
        Serializer.write(this.count, parts);
        this.patchLength(parts, recordIndex);
        
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);
        
        return writeIndex + 1;
    }
}
