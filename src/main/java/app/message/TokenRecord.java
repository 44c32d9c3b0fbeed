/*
 * Encodes a record of three optional strings, sender, subject and body, as a count byte followed
 * by id-tagged entries. writeFields writes only the non-null strings, in that order, and counts
 * them. readFields accepts them in any order and routes unknown ids to readUnknownField. Both
 * methods return the superclass size plus one.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class TokenRecord extends AbstractMessage {

    private String body;
    private String subject;
    private String sender;

    public TokenRecord() {
    }

    @Override
    public final short getTypeId() {
        return 2952;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        // Read as a signed byte, so values above 127 become negative and no entries are read.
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
                case -1209600911:
                    sender = Serializer.readString(data);
                    break;
                case 2080212778:
                    body = Serializer.readString(data);
                    break;
                case 1585672629:
                    subject = Serializer.readString(data);
                    break;
                default:
                    readUnknownField(data, tag, fieldValue, size);
            }
            // Runs after every entry with the position where its value started.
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

        if (sender != null) {
            fieldsCount++;
            position = beginField(data, -1209600911);
            Serializer.writeString(sender, data);
            endField(data, position);
        }

        if (subject != null) {
            fieldsCount++;
            position = beginField(data, 1585672629);
            Serializer.writeString(subject, data);
            endField(data, position);
        }

        if (body != null) {
            fieldsCount++;
            position = beginField(data, 2080212778);
            Serializer.writeString(body, data);
            endField(data, position);
        }

        // The count ranges from 0 with all strings null to 3 with all of them set.
        writeRecordHeader(data, fieldsCount, bound, size);

        return size + 1;
    }
}
