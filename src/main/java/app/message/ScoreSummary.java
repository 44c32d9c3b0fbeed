/*
 * Encodes and decodes a float, three ints and one string as keyed field records after the base
 * class's fields, under type id 2964. Reading matches records by key, and writing puts the label
 * first only when it is non-null, followed by the numbers.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

/**
 * Keys, field types and write order match ScoreEntry exactly, and only the getTypeId constant
 * differs. A record from either class fills the same fields in the other.
 */
public final class ScoreSummary
    extends app.message.AbstractMessage
{
    private float weight;
    private int points;
    private int bonus;
    private String label;
    private int rank;

    
    @Override
    public final short getTypeId() {
        return 2964;
    }
    
    
    @Override
    public final int readFields(ByteBuffer buffer) {
        int readIndex = super.readFields(buffer);
        // A count byte that reads as negative, or one of 0, skips the loop.
        byte fieldCount = buffer.get();

        for (byte i = 0; i < fieldCount; ++i) {
            int fieldType = Serializer.readFieldType(buffer);
            int fieldName = buffer.getInt();
            int recordIndex = buffer.position();

            // A key that never arrives leaves its field as it was, so reusing an instance can keep
            // an older label or number.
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
                // An unmatched key goes to addExtraField with its type, its key and the base
                // readFields result.
                this.addExtraField(buffer, fieldType, fieldName, readIndex);
            }
            
            // readExtraField runs after every record, whether the key matched or not, and gets the
            // position just past the key.
            this.readExtraField(buffer, recordIndex, fieldType, fieldName);
        }

        return readIndex + 1;
    }
    
    
    @Override
    public final int writeFields(ByteBuffer parts) {
        int writeIndex = super.writeFields(parts);
        int recordTail = this.writeLengthPlaceholder(parts);
        // The count starts at 0 because the label record is optional.
        byte fieldCount = 0;
        
        if (this.label != null) {
            ++fieldCount;
            int recordIndex = this.writeHeaderPlaceholder(parts, -1147692044);
            Serializer.writeString(this.label, parts);
            this.patchLength(parts, recordIndex);
        }
        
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
        
        // Worked count: 4 numeric records always, plus 1 when label is non-null, so the count is 4
        // or 5.
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);
        
        return writeIndex + 1;
    }
}
