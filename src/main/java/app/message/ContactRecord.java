/*
 * Reads and writes a contact record of four optional string fields, each stored as a tag, an int
 * field id and the string. readFields loops over a leading count byte and dispatches on the id, so
 * entries may arrive in any order. writeFields emits only the non-null fields in a fixed order and
 * passes the count it accumulated to writeRecordHeader. Both methods return the superclass size
 * plus one.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class ContactRecord extends AbstractMessage {

    private String code;
    private String detail;
    private String label;
    private String note;

    /**
     * Relies on the implicit no-argument superclass constructor.
     */
    public ContactRecord() {}

    @Override
    public final short getTypeId() {
        return 2983;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        // As a signed byte, any count above 127 is negative and no entries are read.
        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            position = data.position();
            // An unmatched id falls through to readUnknownField; a known id that appears twice
            // simply overwrites the earlier value.
            switch (fieldValue) {
                case -905826493:
                    detail = Serializer.readString(data);
                    break;
                case 488558110:
                    label = Serializer.readString(data);
                    break;
                case 3357091:
                    note = Serializer.readString(data);
                    break;
                case 248004671:
                    code = Serializer.readString(data);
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

        byte fieldsCount = 0;
        int bound = beginRecord(data);
        int position;

        if (label != null) {
            fieldsCount++;
            position = beginField(data, 488558110);
            Serializer.writeString(label, data);
            endField(data, position);
        }

        if (note != null) {
            fieldsCount++;
            position = beginField(data, 3357091);
            Serializer.writeString(note, data);
            endField(data, position);
        }

        if (detail != null) {
            fieldsCount++;
            position = beginField(data, -905826493);
            Serializer.writeString(detail, data);
            endField(data, position);
        }

        if (code != null) {
            fieldsCount++;
            position = beginField(data, 248004671);
            Serializer.writeString(code, data);
            endField(data, position);
        }

        // With all four fields null the count is zero and only the record header is written.
        writeRecordHeader(data, fieldsCount, bound, size);

        return size + 1;
    }
}
