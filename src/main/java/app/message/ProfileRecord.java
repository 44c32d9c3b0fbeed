/*
 * Encodes a profile of three optional strings, bio, nickname and avatar, as a count byte and
 * id-tagged entries. writeFields emits only the non-null strings and counts them for
 * writeRecordHeader. readFields restores whichever entries the buffer holds, in any order, and
 * leaves the others unchanged. Both methods return the superclass size plus one.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class ProfileRecord extends AbstractMessage {

    private String avatar;
    private String bio;
    private String nickname;

    public ProfileRecord() {
    }

    @Override
    public final short getTypeId() {
        return 2926;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        // The loop counter is a byte like the count, and a count byte above 127 reads as negative,
        // so no entries are read.
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            position = data.position();
            switch (fieldValue) {
                case 329552226:
                    bio = Serializer.readString(data);
                    break;
                case -1825908451:
                    avatar = Serializer.readString(data);
                    break;
                case -172367055:
                    nickname = Serializer.readString(data);
                    break;
                default:
                    readUnknownField(data, tag, fieldValue, size);
            }
            // Called after every entry, matched or not, with the start of its value.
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

        if (bio != null) {
            fieldsCount++;
            position = beginField(data, 329552226);
            Serializer.writeString(bio, data);
            endField(data, position);
        }

        if (nickname != null) {
            fieldsCount++;
            position = beginField(data, -172367055);
            Serializer.writeString(nickname, data);
            endField(data, position);
        }

        if (avatar != null) {
            fieldsCount++;
            position = beginField(data, -1825908451);
            Serializer.writeString(avatar, data);
            endField(data, position);
        }

        // The count is 0 to 3, one for each non-null string; for example, a bio alone gives 1.
        writeRecordHeader(data, fieldsCount, bound, size);

        return size + 1;
    }
}
