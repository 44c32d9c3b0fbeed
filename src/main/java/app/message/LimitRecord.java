/*
 * Holds a limit entry: an int cap, a flag, a string key, a long ttl and an int size. It is built
 * either fully through the five-argument constructor or empty for decoding. readFields fills the
 * fields from a count byte followed by id-keyed entries in any order. writeFields always emits
 * ttl, cap, flag and size, and adds key only when it is non-null. Both methods start from the
 * superclass size and return that local value plus one, not the size field.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class LimitRecord extends AbstractMessage {

    private int cap;
    private boolean flag;
    private String key;
    private long ttl;
    /**
     * Hidden by the local size in readFields and writeFields, where it is reached only as
     * this.size.
     */
    private int size;

    public LimitRecord(boolean flag, int size, int cap, String key, long ttl) {
        // Passes true to the superclass, while the no-argument constructor relies on the implicit
        // superclass constructor.
        super(true);
        this.flag = flag;
        this.size = size;
        this.cap = cap;
        this.key = key;
        this.ttl = ttl;
    }

    public LimitRecord() {}

    @Override
    public final double getEndpoints() {
        // Constant for every instance, whatever the field values.
        return 0.01;
    }

    @Override
    public final short getTypeId() {
        return 2977;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            position = data.position();
            switch (fieldValue) {
                case 1563991648:
                    // The this. qualifier is required here. A bare size would overwrite the local
                    // superclass size, so the decoded value would be lost and the later
                    // readUnknownField calls and the return would see it instead.
                    this.size = Serializer.readInt(data);
                    break;
                case -1314244092:
                    cap = Serializer.readInt(data);
                    break;
                case -1867169789:
                    flag = Serializer.readBoolean(data);
                    break;
                case -2076770877:
                    key = Serializer.readString(data);
                    break;
                case -1992012396:
                    ttl = Serializer.readLong(data);
                    break;
                default:
                    // Receives the local superclass size, not the decoded this.size.
                    readUnknownField(data, tag, fieldValue, size);
            }
            finishField(data, position, tag, fieldValue);
        }

        return size + 1;
    }

    @Override
    public final int writeFields(ByteBuffer data) {
        int size = super.writeFields(data);

        byte fieldsCount = 0;
        int bound = beginRecord(data);
        int position;

        if (key != null) {
            fieldsCount++;
            position = beginField(data, -2076770877);
            Serializer.writeString(key, data);
            endField(data, position);
        }

        fieldsCount++;
        position = beginField(data, -1992012396);
        Serializer.write(ttl, data);
        endField(data, position);

        fieldsCount++;
        position = beginField(data, -1314244092);
        Serializer.write(cap, data);
        endField(data, position);

        fieldsCount++;
        position = beginField(data, -1867169789);
        Serializer.write(flag, data);
        endField(data, position);

        fieldsCount++;
        position = beginField(data, 1563991648);
        // Writes the field; the unqualified size passed to writeRecordHeader below is still the
        // superclass result.
        Serializer.write(this.size, data);
        endField(data, position);

        // The count is 4 when key is null and 5 otherwise.
        writeRecordHeader(data, fieldsCount, bound, size);

        return size + 1;
    }
}
