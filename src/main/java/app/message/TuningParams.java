/*
 * Encodes and decodes fourteen numeric and boolean values as keyed field records after the base
 * class's fields, under type id 2978. readFields sets each field by key and sends unknown keys to
 * addExtraField. writeFields writes all fourteen records every time, so its count is a fixed
 * constant. getEndpoints is overridden to return a constant, and no other class here overrides it.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class TuningParams
    extends app.message.AbstractMessage
{
    private long offset;
    private int level;
    private long window;
    private int mode;
    private int channel;
    /**
     * Its key, 3599307, is also used by ContactRecord2.timestamp and FlaggedRecord.stamp.
     */
    private long timestamp;
    private long limit;
    private int steps;
    private int span;
    /**
     * This is the only float here; it is written through Serializer.write and read back with
     * readFloat.
     */
    private float gain;
    private long end;
    private boolean enabled6;
    private int depth;
    private long start;
    
    
    @Override
    public final short getTypeId() {
        return 2978;
    }
    
    
    @Override
    public final double getEndpoints() {
        return 0.1;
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
            
            // Every field has a case here, and a key that does not arrive leaves its field
            // unchanged.
            switch(fieldName) {
            case -1157727943:
                this.offset = Serializer.readLong(buffer);
                break;
            case 1365693472:
                this.level = Serializer.readInt(buffer);
                break;
            case -452170182:
                this.window = Serializer.readLong(buffer);
                break;
            case -355566527:
                this.mode = Serializer.readInt(buffer);
                break;
            case 1177533677:
                this.channel = Serializer.readInt(buffer);
                break;
            case 3599307:
                this.timestamp = Serializer.readLong(buffer);
                break;
            case -735564899:
                this.limit = Serializer.readLong(buffer);
                break;
            case -1248221408:
                this.steps = Serializer.readInt(buffer);
                break;
            case -934964668:
                this.span = Serializer.readInt(buffer);
                break;
            case 813125337:
                this.gain = Serializer.readFloat(buffer);
                break;
            case -1992012396:
                this.end = Serializer.readLong(buffer);
                break;
            case -579210487:
                this.enabled6 = Serializer.readBoolean(buffer);
                break;
            case 109757585:
                this.depth = Serializer.readInt(buffer);
                break;
            case -1514046869:
                this.start = Serializer.readLong(buffer);
                break;
            default:
                // An unknown key goes to addExtraField with the base readFields result and sets no
                // field.
                this.addExtraField(buffer, fieldType, fieldName, readIndex);
            }
            
            // This runs after each record, matched or not, and gets the position just past the
            // key.
            this.readExtraField(buffer, recordIndex, fieldType, fieldName);
        }

        // The result is the base result plus one, matching writeFields.
        return readIndex + 1;
    }
    
    
    @Override
    public final int writeFields(ByteBuffer parts) {
        int writeIndex = super.writeFields(parts);
        int recordTail = this.writeLengthPlaceholder(parts);
        // The count is fixed at 14, one for each field. No record is conditional, so adding or
        // removing a record means changing this constant to match.
        byte fieldCount = 14;
        
        // The write order differs from the switch order in readFields. That is harmless because
        // the reader matches by key. Each record follows the header, value, patchLength pattern.
        int recordIndex = this.writeHeaderPlaceholder(parts, -1248221408);
        Serializer.write(this.steps, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -579210487);
        Serializer.write(this.enabled6, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -1992012396);
        Serializer.write(this.end, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, 813125337);
        Serializer.write(this.gain, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -735564899);
        Serializer.write(this.limit, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -452170182);
        Serializer.write(this.window, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -1157727943);
        Serializer.write(this.offset, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, 1177533677);
        Serializer.write(this.channel, parts);
        this.patchLength(parts, recordIndex);

        recordIndex = this.writeHeaderPlaceholder(parts, -355566527);
        Serializer.write(this.mode, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -934964668);
        Serializer.write(this.span, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, 1365693472);
        Serializer.write(this.level, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, 109757585);
        Serializer.write(this.depth, parts);
        this.patchLength(parts, recordIndex);
        
        recordIndex = this.writeHeaderPlaceholder(parts, -1514046869);
        Serializer.write(this.start, parts);
        this.patchLength(parts, recordIndex);
        
        // The timestamp record comes last; it is the fourteenth record covered by the fixed count.
        recordIndex = this.writeHeaderPlaceholder(parts, 3599307);
        Serializer.write(this.timestamp, parts);
        this.patchLength(parts, recordIndex);

        // writeFieldGroup gets the fixed count 14, the recordTail taken before the first record
        // and the base writeFields result.
        this.writeFieldGroup(parts, fieldCount, recordTail, writeIndex);

        return writeIndex + 1;
    }
}
