/*
 * Serializes an invoice with three long amounts and four optional strings, and renders it as text
 * in toString. total, due and paid are written every time. reference, memo, currency and status
 * are written only when non-null, so the count passed to writeRecordHeader ranges from 3 to 7.
 * readFields accepts the entries in any order. Like writeFields, it starts from the superclass
 * size and returns it plus one.
 */
package app.message;

import app.codec2.Formats;
import app.codec2.Serializer;
import java.nio.ByteBuffer;

/**
 * Not final, but getTypeId and both encoding methods are, so a subclass cannot change how the record
 * is written or read.
 */
public class InvoiceRecord extends AbstractMessage {

    private long paid;
    private String currency;
    private long due;
    private String memo;
    private String reference;
    private long total;
    private String status;

    @Override
    public final short getTypeId() {
        return 2945;
    }

    @Override
    public String toString() {
        // total goes through Formats.formatBytes as a double, while paid and due print as plain
        // numbers. due and currency fill adjacent %s slots with no separator, so due 40 with
        // currency "EUR" prints 40EUR. A null string prints as null.
        return String.format("%s(%s, %s, %s%s, %s, %s, %s)", InvoiceRecord.class.getSimpleName(),
                Formats.formatBytes((double) total), paid, due, currency, reference, status, memo);
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        // A count byte above 127 reads as negative, which makes this loop run zero times.
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            position = data.position();
            switch (fieldValue) {
                case -1884274053:
                    total = Serializer.readLong(data);
                    break;
                case 94546891:
                    due = Serializer.readLong(data);
                    break;
                case -799713412:
                    status = Serializer.readString(data);
                    break;
                case 575402001:
                    currency = Serializer.readString(data);
                    break;
                case 50511102:
                    reference = Serializer.readString(data);
                    break;
                case 957831062:
                    memo = Serializer.readString(data);
                    break;
                // Ids are matched only within this switch; RateRecord maps this same id to its
                // timestamp.
                case 3599307:
                    paid = Serializer.readLong(data);
                    break;
                default:
                    readUnknownField(data, tag, fieldValue, size);
            }
            // Called after every entry, matched or not, with the position where that entry's value
            // began.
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

        if (reference != null) {
            fieldsCount++;
            position = beginField(data, 50511102);
            Serializer.writeString(reference, data);
            endField(data, position);
        }

        // Primitive longs have no null state, so due, total and paid are counted and written
        // unconditionally, even when zero.
        fieldsCount++;
        position = beginField(data, 94546891);
        Serializer.write(due, data);
        endField(data, position);

        if (memo != null) {
            fieldsCount++;
            position = beginField(data, 957831062);
            Serializer.writeString(memo, data);
            endField(data, position);
        }

        if (currency != null) {
            fieldsCount++;
            position = beginField(data, 575402001);
            Serializer.writeString(currency, data);
            endField(data, position);
        }

        if (status != null) {
            fieldsCount++;
            position = beginField(data, -799713412);
            Serializer.writeString(status, data);
            endField(data, position);
        }

        fieldsCount++;
        position = beginField(data, -1884274053);
        Serializer.write(total, data);
        endField(data, position);

        fieldsCount++;
        position = beginField(data, 3599307);
        Serializer.write(paid, data);
        endField(data, position);

        // With only reference and status set, for example, the count is 3 + 2 = 5.
        writeRecordHeader(data, fieldsCount, bound, size);

        return size + 1;
    }
}
