/*
 * Stores a subscription with a plan, an interval, a currency code, a seat count, and a start and
 * end time. writeFields always emits periodStart, periodEnd and seats, and adds plan, currencyCode
 * and interval only when they are non-null, so the count runs from 3 to 6. readFields matches ids
 * from the buffer in any order and leaves unseen fields as they were. Both methods begin with the
 * superclass size and return it plus one.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class SubscriptionRecord extends AbstractMessage {

    private String plan;
    private long seats;
    private String interval;
    private String currencyCode;
    private long periodEnd;
    private long periodStart;

    public SubscriptionRecord() {
    }

    @Override
    public final short getTypeId() {
        return 2982;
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
                case 1109191185:
                    plan = Serializer.readString(data);
                    break;
                // The ids must stay distinct within this switch, since Java rejects duplicate case
                // labels; the two period ids here are adjacent values.
                case 1195948236:
                    periodStart = Serializer.readLong(data);
                    break;
                case 1195948237:
                    periodEnd = Serializer.readLong(data);
                    break;
                case -1569849953:
                    currencyCode = Serializer.readString(data);
                    break;
                case -2021876875:
                    interval = Serializer.readString(data);
                    break;
                case 503100427:
                    seats = Serializer.readLong(data);
                    break;
                default:
                    readUnknownField(data, tag, fieldValue, size);
            }
            // Runs after each entry with the position where its value started, whether or not the
            // id matched.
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

        // periodStart, periodEnd and seats are primitive longs and are written even when zero.
        fieldsCount++;
        position = beginField(data, 1195948236);
        Serializer.write(periodStart, data);
        endField(data, position);

        fieldsCount++;
        position = beginField(data, 1195948237);
        Serializer.write(periodEnd, data);
        endField(data, position);

        if (plan != null) {
            fieldsCount++;
            position = beginField(data, 1109191185);
            Serializer.writeString(plan, data);
            endField(data, position);
        }

        fieldsCount++;
        position = beginField(data, 503100427);
        Serializer.write(seats, data);
        endField(data, position);

        if (currencyCode != null) {
            fieldsCount++;
            position = beginField(data, -1569849953);
            Serializer.writeString(currencyCode, data);
            endField(data, position);
        }

        if (interval != null) {
            fieldsCount++;
            position = beginField(data, -2021876875);
            Serializer.writeString(interval, data);
            endField(data, position);
        }

        // With plan set and the other two strings null, for example, the count is 3 + 1 = 4.
        writeRecordHeader(data, fieldsCount, bound, size);

        return size + 1;
    }
}
