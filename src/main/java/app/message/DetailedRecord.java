/*
 * Encodes and decodes eleven values (six strings, two booleans, two longs and an int) as keyed
 * field records after the base class's fields, and formats them in toString. readFields reads a
 * count byte and then sets each field whose key it recognises. writeFields writes each string only
 * when it is non-null and writes the other values every time. It counts the records as it goes and
 * passes that count to writeFieldGroup. Callers can set the public fields directly, while the
 * private ones are set only by readFields within this class.
 */
package app.message;

import app.codec2.Formats;
import app.codec2.Serializer;
import java.nio.ByteBuffer;

/**
 * Unlike the other message classes this one is not final, but getTypeId and both codec methods are,
 * so subclasses can change toString only. Both the public and the private fields take part in the
 * codec.
 */
public class DetailedRecord
    extends app.message.AbstractMessage
{
    /**
     * A public string that is null is left out on write, and a record without it leaves the
     * reader's copy unchanged.
     */
    public String status;
    public String kind;
    public String name;
    public boolean shared;
    public boolean flagged;
    public long amount;
    public int rank;
    
    /**
     * There are no setters for the private fields; only readFields assigns them, by key.
     */
    private String tag;
    private long sequence;
    private String source;
    private String region;
    
    
    @Override
    public final short getTypeId() {
        return 2971;
    }
    
    
    @Override
    public String toString() {
        // Twelve placeholders take twelve arguments, and some are joined with no separator.
        // Sequence 5 with tag "x" prints "5x". Source "a" with flagged true and shared false
        // prints "aT". A null string prints "null".
        return String.format(
            "%s(%s, %s, %s%s, %s, %s%s%s, %s, %s, %s)",
            DetailedRecord.class.getSimpleName(),
            Formats.formatBytes(this.amount),
            this.status,
            this.sequence,
            this.tag,
            this.region,
            this.source,
            this.flagged ? "T" : "",
            this.shared ? "S" : "",
            this.rank,
            this.kind,
            this.name
        );
    }
    
    
    @Override
    public final int readFields(ByteBuffer buffer) {
        int readIndex = super.readFields(buffer);
        // A count byte that reads as negative, or one of 0, skips the loop entirely.
        byte fieldCount = buffer.get();

        for (byte i = 0; i < fieldCount; ++i) {
            int fieldType = Serializer.readFieldType(buffer);
            int fieldName = buffer.getInt();
            int recordIndex = buffer.position();
            
            // The switch matches on key, so records may arrive in any order, and a missing key
            // keeps the field's previous value.
            switch (fieldName) {
                case -436760474:
                    this.name = Serializer.readString(buffer);
                    break;
                case 957831062:
                    this.source = Serializer.readString(buffer);
                    break;
                case -1482535700:
                    this.status = Serializer.readString(buffer);
                    break;
                case 575402001:
                    this.tag = Serializer.readString(buffer);
                    break;
                case 96619420:
                    this.kind = Serializer.readString(buffer);
                    break;
                case 50511102:
                    this.region = Serializer.readString(buffer);
                    break;
                case 94546891:
                    this.sequence = Serializer.readLong(buffer);
                    break;
                case 110628630:
                    this.flagged = Serializer.readBoolean(buffer);
                    break;
                case -1884274053:
                    this.amount = Serializer.readLong(buffer);
                    break;
                case -1353697464:
                    this.shared = Serializer.readBoolean(buffer);
                    break;
                case 111578632:
                    this.rank = Serializer.readInt(buffer);
                    break;
                default:
                    // An unknown key goes to addExtraField with its type, its key and the base
                    // readFields result, and sets no field.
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
        // The count starts at 0 because the first record, region, is optional.
        byte fieldCount = 0;
        
        if (this.region != null) {
            ++fieldCount;
            int recordIndex = this.writeHeaderPlaceholder(parts, 50511102);
            Serializer.writeString(this.region, parts);
            this.patchLength(parts, recordIndex);
        }
        
        ++fieldCount;
        // recordIndex is declared here, outside the if blocks, and every later record reuses it.
        int recordIndex = this.writeHeaderPlaceholder(parts, 94546891);
        Serializer.write(this.sequence, parts);
        this.patchLength(parts, recordIndex);
        
        // The strings source, tag, kind, status and name each add a record, and a count, only when
        // non-null.
        if (this.source != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, 957831062);
            Serializer.writeString(this.source, parts);
            this.patchLength(parts, recordIndex);
        }
        
        if (this.tag != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, 575402001);
            Serializer.writeString(this.tag, parts);
            this.patchLength(parts, recordIndex);
        }
        
        if (this.kind != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, 96619420);
            Serializer.writeString(this.kind, parts);
            this.patchLength(parts, recordIndex);
        }
        
        if (this.status != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, -1482535700);
            Serializer.writeString(this.status, parts);
            this.patchLength(parts, recordIndex);
        }
        
        if (this.name != null) {
            ++fieldCount;
            recordIndex = this.writeHeaderPlaceholder(parts, -436760474);
            Serializer.writeString(this.name, parts);
            this.patchLength(parts, recordIndex);
        }
        
        // From here on, every record is written with no condition.
        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, -1353697464);
        Serializer.write(this.shared, parts);
        this.patchLength(parts, recordIndex);
        
        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, -1884274053);
        Serializer.write(this.amount, parts);
        this.patchLength(parts, recordIndex);
        
        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, 110628630);
        Serializer.write(this.flagged, parts);
        this.patchLength(parts, recordIndex);
        
        ++fieldCount;
        recordIndex = this.writeHeaderPlaceholder(parts, 111578632);
        Serializer.write(this.rank, parts);
        this.patchLength(parts, recordIndex);
        
        // Worked count: there are 5 records that are always written (sequence, shared, amount,
        // flagged, rank) plus up to 6 strings, so fieldCount runs from 5 to 11.
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);

        return writeIndex + 1;
    }
}
