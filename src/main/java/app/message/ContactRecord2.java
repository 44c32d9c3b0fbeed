/*
 * Encodes and decodes eight values (four strings, two booleans, an int and a long) as keyed field
 * records placed after the base class's own fields. readFields runs the base reader, reads a count
 * byte, and then reads that many records. Each record is a field type, a four-byte key and a value
 * chosen by the key. writeFields runs the base writer, then writes each record as a header with
 * its key, the value, and a length patch, and finally passes the count to writeFieldGroup.
 * getTypeId returns 2950, which differs from every other class here.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class ContactRecord2
    extends app.message.AbstractMessage
{
    private boolean hidden;
    private String category;
    private int priority;
    private String description;
    private String label;
    private boolean enabled5;
    private String alias;
    /**
     * Its key, 3599307, is also used by FlaggedRecord.stamp and TuningParams.timestamp, so those
     * records carry the same key.
     */
    private long timestamp;

    
    @Override
    public final short getTypeId() {
        return 2950;
    }

    
    @Override
    public final int readFields(ByteBuffer buffer) {
        int readIndex = super.readFields(buffer);
        // The count is a signed byte, so a count byte above 127 reads as negative and the loop
        // runs zero times, just as a count of 0 does.
        byte fieldCount = buffer.get();

        for (byte i = 0; i < fieldCount; ++i) {
            int fieldType = Serializer.readFieldType(buffer);
            // The key is read as a four-byte int in the buffer's byte order, straight after the
            // field type.
            int fieldName = buffer.getInt();
            // This is the position just past the key, taken before the value is read;
            // readExtraField gets it for every record, matched or not.
            int recordIndex = buffer.position();

            // Cases match on key, not position, so the write order in writeFields does not have
            // to follow this switch. A field whose key never arrives keeps its previous value.
            switch(fieldName) {
            case 94094958:
                this.priority = Serializer.readInt(buffer);
                break;
            case -2076770877:
                this.description = Serializer.readString(buffer);
                break;
            case 96784904:
                this.hidden = Serializer.readBoolean(buffer);
                break;
            case -639526390:
                this.category = Serializer.readString(buffer);
                break;
            case 1653653590:
                this.alias = Serializer.readString(buffer);
                break;
            case 3556:
                this.label = Serializer.readString(buffer);
                break;
            case -905948451:
                this.enabled5 = Serializer.readBoolean(buffer);
                break;
            case 3599307:
                this.timestamp = Serializer.readLong(buffer);
                break;
            default:
                // An unknown key sets no field here; it goes to addExtraField with its type, its
                // key and the base readFields result.
                this.addExtraField(buffer, fieldType, fieldName, readIndex);
            }

            this.readExtraField(buffer, recordIndex, fieldType, fieldName);
        }

        // Returns one more than the base readFields result. writeFields does the same with its
        // base result.
        return readIndex + 1;
    }
    
    
    @Override
    public final int writeFields(ByteBuffer parts) {
        int writeIndex = super.writeFields(parts);
        // recordTail is taken before any record is written, and it goes to writeFieldGroup at the
        // end with the final count.
        int recordTail = this.writeLengthPlaceholder(parts);
        // The count starts at 1 for the priority record below, which is always written.
        byte fieldCount = 1;
        
        // Every record repeats the same three steps: writeHeaderPlaceholder with the key, the
        // value through Serializer, then patchLength with the index the header call returned.
        int recordIndex = this.writeHeaderPlaceholder(parts, 94094958);
        Serializer.write(this.priority, parts);
        this.patchLength(parts, recordIndex);
        
        // A string is written only when it is non-null, so a null string adds no record and no
        // count.
        if (this.description != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, -2076770877);
            Serializer.writeString(this.description, parts);
            this.patchLength(parts, recordIndex);
        }
        
        // Booleans and numbers are always written, so the count rises here with no condition.
        fieldCount = (byte) (fieldCount + 1);
        recordIndex = this.writeHeaderPlaceholder(parts, 96784904);
        Serializer.write(this.hidden, parts);
        this.patchLength(parts, recordIndex);
        
        if (this.category != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, -639526390);
            Serializer.writeString(this.category, parts);
            this.patchLength(parts, recordIndex);
        }
        
        if (this.alias != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, 1653653590);
            Serializer.writeString(this.alias, parts);
            this.patchLength(parts, recordIndex);
        }
        
        if (this.label != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, 3556);
            Serializer.writeString(this.label, parts);
            this.patchLength(parts, recordIndex);
        }
        
        fieldCount = (byte) (fieldCount + 1);
        recordIndex = this.writeHeaderPlaceholder(parts, -905948451);
        Serializer.write(this.enabled5, parts);
        this.patchLength(parts, recordIndex);
        
        // This record is written before its count increment, which comes at the end; the total is
        // unaffected.
        recordIndex = this.writeHeaderPlaceholder(parts, 3599307);
        Serializer.write(this.timestamp, parts);
        this.patchLength(parts, recordIndex);

        // Worked count: with all four strings null the total is 4 (priority, hidden, enabled5,
        // timestamp); with all of them set it is 8.
        ++fieldCount;
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);
        
        return writeIndex + 1;
    }
}
