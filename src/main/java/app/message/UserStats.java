/*
 * Carries account statistics, three int user counts and three long usage amounts, and formats them
 * for display in toString. All six fields are primitives, so writeFields writes each one and
 * passes the literal count 6. readFields consumes the buffer's count and assigns fields by id in
 * any order. Both methods start from the superclass size and return it plus one.
 */
package app.message;

import app.codec2.Formats;
import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class UserStats extends AbstractMessage {

    private long earnedUsage;
    private int pro;
    private long totalUsage;
    private int trial;
    private long usedUsage;
    private int users;

    public UserStats() {
    }

    @Override
    public final short getTypeId() {
        return 2967;
    }

    @Override
    public final String toString() {
        // Only the three long amounts go through Formats.formatBytes after widening to double; the
        // counts print as plain ints. For example, users 3, pro 1 and trial 2 start the text as
        // "users = 3, pro = 1, trial = 2, total = ".
        return "users = " + users + ", pro = " + pro + ", trial = " + trial + ", total = "
                + Formats.formatBytes((double) totalUsage) + ", used = " + Formats.formatBytes((double) usedUsage)
                + ", earned = " + Formats.formatBytes((double) earnedUsage);
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        // A count byte above 127 is negative as a signed byte, so no entries are read.
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            position = data.position();
            switch (fieldValue) {
                case 111578632:
                    users = Serializer.readInt(data);
                    break;
                case -1310336393:
                    earnedUsage = Serializer.readLong(data);
                    break;
                case 110628630:
                    trial = Serializer.readInt(data);
                    break;
                case 111277:
                    pro = Serializer.readInt(data);
                    break;
                case 3599293:
                    usedUsage = Serializer.readLong(data);
                    break;
                case 110549828:
                    totalUsage = Serializer.readLong(data);
                    break;
                default:
                    readUnknownField(data, tag, fieldValue, size);
            }
            // Called after every entry, known or not, with the position where its value began.
            finishField(data, position, tag, fieldValue);
        }

        return size + 1;
    }

    @Override
    public final int writeFields(ByteBuffer data) {
        int size = super.writeFields(data);

        int bound = beginRecord(data);

        int position = beginField(data, -1310336393);
        Serializer.write(earnedUsage, data);
        endField(data, position);

        position = beginField(data, 111277);
        Serializer.write(pro, data);
        endField(data, position);

        position = beginField(data, 110549828);
        Serializer.write(totalUsage, data);
        endField(data, position);

        position = beginField(data, 110628630);
        Serializer.write(trial, data);
        endField(data, position);

        position = beginField(data, 3599293);
        Serializer.write(usedUsage, data);
        endField(data, position);

        position = beginField(data, 111578632);
        Serializer.write(users, data);
        endField(data, position);

        // The literal 6 matches the six beginField calls above and must change together with them.
        writeRecordHeader(data, (byte) 6, bound, size);

        return size + 1;
    }
}
