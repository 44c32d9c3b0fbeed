/*
 * Carries a quota with a count, a limit, an expiry time, a quiet flag and an optional token. It is
 * built fully through the five-argument constructor, or left empty before decoding. writeFields
 * always emits count, expiresAt, limit and quiet, and adds token only when it is non-null.
 * readFields takes the entries in any order by field id. The ids for token, expiresAt and quiet
 * equal those LimitRecord uses for key, ttl and flag, but each class decodes only into its own
 * fields.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class QuotaRecord extends AbstractMessage {

    private int count;
    private long expiresAt;
    private int limit;
    private boolean quiet;
    private String token;

    public QuotaRecord(boolean quiet, int count, int limit, long expiresAt, String token) {
        // Passes true to the superclass, while the no-argument constructor uses the implicit
        // superclass constructor.
        super(true);
        this.quiet = quiet;
        this.count = count;
        this.limit = limit;
        this.expiresAt = expiresAt;
        this.token = token;
    }

    public QuotaRecord() {}

    @Override
    public final double getEndpoints() {
        return 0.01;
    }

    @Override
    public final short getTypeId() {
        return 2975;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        // A count byte above 127 reads as negative, so the loop body never runs.
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            position = data.position();
            switch (fieldValue) {
                case -2076770877:
                    token = Serializer.readString(data);
                    break;
                case 394890161:
                    count = Serializer.readInt(data);
                    break;
                case 161124943:
                    limit = Serializer.readInt(data);
                    break;
                case -1992012396:
                    expiresAt = Serializer.readLong(data);
                    break;
                case -1867169789:
                    quiet = Serializer.readBoolean(data);
                    break;
                default:
                    // Unmatched ids go to readUnknownField along with the tag and the superclass
                    // size.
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

        if (token != null) {
            fieldsCount++;
            position = beginField(data, -2076770877);
            Serializer.writeString(token, data);
            endField(data, position);
        }

        fieldsCount++;
        position = beginField(data, 394890161);
        Serializer.write(count, data);
        endField(data, position);

        fieldsCount++;
        position = beginField(data, -1992012396);
        Serializer.write(expiresAt, data);
        endField(data, position);

        fieldsCount++;
        position = beginField(data, 161124943);
        Serializer.write(limit, data);
        endField(data, position);

        fieldsCount++;
        position = beginField(data, -1867169789);
        Serializer.write(quiet, data);
        endField(data, position);

        // The count written is 4 when token is null and 5 otherwise.
        writeRecordHeader(data, fieldsCount, bound, size);

        return size + 1;
    }
}
