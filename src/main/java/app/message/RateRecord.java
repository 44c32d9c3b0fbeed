/*
 * Serializes a rate entry made of a boolean, a byte level and a long timestamp; getEndpoints and
 * getTypeId return constants. All three fields are primitives, so writeFields writes every one and
 * passes a literal count of 3 instead of counting. readFields still loops over whatever count the
 * buffer holds and matches ids in any order.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class RateRecord extends AbstractMessage {

    /**
     * With no explicit constructor, only the implicit default one exists, so the fields start at
     * false, zero and zero.
     */
    private boolean enabled2;
    private byte level;
    private long timestamp;

    @Override
    public final double getEndpoints() {
        return 0.1;
    }

    @Override
    public final short getTypeId() {
        return 2927;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        // A count byte above 127 reads as negative and no entries are read.
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            position = data.position();
            switch (fieldValue) {
                case 3599307:
                    timestamp = Serializer.readLong(data);
                    break;
                case 1345708131:
                    enabled2 = Serializer.readBoolean(data);
                    break;
                case 109264468:
                    level = Serializer.readByte(data);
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

        int bound = beginRecord(data);

        int position = beginField(data, 1345708131);
        Serializer.write(enabled2, data);
        endField(data, position);

        position = beginField(data, 109264468);
        Serializer.write(level, data);
        endField(data, position);

        position = beginField(data, 3599307);
        Serializer.write(timestamp, data);
        endField(data, position);

        // The literal 3 must equal the number of beginField and endField pairs above. Adding or
        // removing a field without changing it leaves the count out of step with the entries.
        writeRecordHeader(data, (byte) 3, bound, size);

        return size + 1;
    }
}
