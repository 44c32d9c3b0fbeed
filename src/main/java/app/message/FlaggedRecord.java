/*
 * Encodes and decodes two booleans, a long and two strings as keyed field records after the base
 * class's fields, under type id 2954. readFields matches each incoming record by key. writeFields
 * writes the strings only when they are non-null and passes the count it built up to
 * writeFieldGroup.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class FlaggedRecord
    extends app.message.AbstractMessage
{
    private boolean active;
    private long stamp;
    private String title;
    private String subtitle;
    private boolean pinned;
    
    
    @Override
    public final short getTypeId() {
        return 2954;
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

            // stamp uses key 3599307, the same key as ContactRecord2.timestamp and
            // TuningParams.timestamp. Unmatched keys go to addExtraField, and a missing key keeps
            // the old value.
            switch(fieldName) {
            case -887328209:
                this.subtitle = Serializer.readString(buffer);
                break;
            case -1609594047:
                this.active = Serializer.readBoolean(buffer);
                break;
            case 1525164849:
                this.pinned = Serializer.readBoolean(buffer);
                break;
            case -571960682:
                this.title = Serializer.readString(buffer);
                break;
            case 3599307:
                this.stamp = Serializer.readLong(buffer);
                break;
            default:
                this.addExtraField(buffer, fieldType, fieldName, readIndex);
            }

            this.readExtraField(buffer, recordIndex, fieldType, fieldName);
        }

        // The result is the base result plus one, as in writeFields.
        return readIndex + 1;
    }
    
    
    @Override
    public final int writeFields(ByteBuffer parts) {
        int writeIndex = super.writeFields(parts);
        int recordTail = this.writeLengthPlaceholder(parts);
        // The count starts at 1 for active, which is always written.
        byte fieldCount = 1;
        
        int recordIndex = this.writeHeaderPlaceholder(parts, -1609594047);
        Serializer.write(this.active, parts);
        this.patchLength(parts, recordIndex);
        
        // title and subtitle are written, and counted, only when non-null.
        if (this.title != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, -571960682);
            Serializer.writeString(this.title, parts);
            this.patchLength(parts, recordIndex);
        }
        
        if (this.subtitle != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, -887328209);
            Serializer.writeString(this.subtitle, parts);
            this.patchLength(parts, recordIndex);
        }

        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, 3599307);
        Serializer.write(this.stamp, parts);
        this.patchLength(parts, recordIndex);
        
        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, 1525164849);
        Serializer.write(this.pinned, parts);
        this.patchLength(parts, recordIndex);

        // Worked count: active, stamp and pinned always give 3, and the two optional strings raise
        // it to at most 5.
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);

        return writeIndex + 1;
    }
}
