/*
 * Encodes and decodes a float, three ints and one string as keyed field records after the base
 * class's fields, under type id 2928. readFields sets fields by key. writeFields writes the string
 * first, and only when it is non-null, then the four numbers every time, and passes the count it
 * built up to writeFieldGroup.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class ScoreEntry
    extends app.message.AbstractMessage
{
    private float weight;
    private int points;
    private int bonus;
    private String label;
    private int rank;

    @Override
    public final short getTypeId() {
        return 2928;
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

            // weight is read with readFloat and the ints with readInt; the field type read above
            // is passed on to readExtraField but is not checked here.
            switch(fieldName) {
            case 49835185:
                this.weight = Serializer.readFloat(buffer);
                break;
            case -1443801150:
                this.points = Serializer.readInt(buffer);
                break;
            case 442990031:
                this.bonus = Serializer.readInt(buffer);
                break;
            case -1147692044:
                this.label = Serializer.readString(buffer);
                break;
            case 1615358283:
                this.rank = Serializer.readInt(buffer);
                break;
            default:
                // An unknown key goes to addExtraField with the base readFields result and sets no
                // field.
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
        // The count starts at 0 because label, the first record, is optional.
        byte fieldCount = 0;
        
        if (this.label != null) {
            ++fieldCount;
            int recordIndex = this.writeHeaderPlaceholder(parts, -1147692044);
            Serializer.writeString(this.label, parts);
            this.patchLength(parts, recordIndex);
        }
        
        // The four numeric records from here on are always written and always counted.
        ++fieldCount;
        int recordIndex = this.writeHeaderPlaceholder(parts, 49835185);
        Serializer.write(this.weight, parts);
        this.patchLength(parts, recordIndex);
        
        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, -1443801150);
        Serializer.write(this.points, parts);
        this.patchLength(parts, recordIndex);
        
        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, 442990031);
        Serializer.write(this.bonus, parts);
        this.patchLength(parts, recordIndex);
        
        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, 1615358283);
        Serializer.write(this.rank, parts);
        this.patchLength(parts, recordIndex);
        
        // Worked count: a null label gives 4 records and a non-null label gives 5.
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);
        
        return writeIndex + 1;
    }
}
