/*
 * Serializes a set of usage counters: five ints plus a start and an end time. Every field is
 * primitive, so writeFields always writes all seven and passes the literal count 7. readFields
 * loops over the buffer's own count, matches ids in any order, and leaves fields absent from the
 * buffer unchanged. Both methods start from the superclass size and return it plus one.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class UsageCounters extends AbstractMessage {

    private int errors;
    private int hits;
    private int misses;
    private int retries;
    private int timeouts;
    private long start;
    private long end;

    public UsageCounters() {
    }

    @Override
    public final short getTypeId() {
        return 2972;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        // A count byte above 127 reads as negative, so the loop runs zero times.
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            position = data.position();
            switch (fieldValue) {
                case 417183338:
                    end = Serializer.readLong(data);
                    break;
                case 1359438950:
                    errors = Serializer.readInt(data);
                    break;
                case 1982999123:
                    misses = Serializer.readInt(data);
                    break;
                // LimitRecord uses this id for its size, and the id for start below matches
                // LimitRecord's ttl; each class maps ids only to its own fields.
                case 1563991648:
                    hits = Serializer.readInt(data);
                    break;
                case 252834398:
                    timeouts = Serializer.readInt(data);
                    break;
                case -1826170587:
                    retries = Serializer.readInt(data);
                    break;
                case -1992012396:
                    start = Serializer.readLong(data);
                    break;
                default:
                    readUnknownField(data, tag, fieldValue, size);
            }
            finishField(data, position, tag, fieldValue);
        }

        return size + 1;
    }

    @Override
    public final int writeFields(ByteBuffer data) {
        int size = super.writeFields(data);

        // No count variable is kept because the number of fields written is fixed.
        int bound = beginRecord(data);

        int position = beginField(data, 417183338);
        Serializer.write(end, data);
        endField(data, position);

        position = beginField(data, 1359438950);
        Serializer.write(errors, data);
        endField(data, position);

        position = beginField(data, -1992012396);
        Serializer.write(start, data);
        endField(data, position);

        position = beginField(data, 1982999123);
        Serializer.write(misses, data);
        endField(data, position);

        position = beginField(data, 252834398);
        Serializer.write(timeouts, data);
        endField(data, position);

        position = beginField(data, -1826170587);
        Serializer.write(retries, data);
        endField(data, position);

        position = beginField(data, 1563991648);
        Serializer.write(hits, data);
        endField(data, position);

        // Seven beginField calls precede this, so the literal 7 has to change along with them
        // whenever a counter is added or removed.
        writeRecordHeader(data, (byte) 7, bound, size);

        return size + 1;
    }
}
