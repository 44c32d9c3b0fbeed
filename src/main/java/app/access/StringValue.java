package app.access;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

/**
 * String with named field.
 */
public final class StringValue extends BaseMessage {

    public StringValue(String value) {
        this.value = value;
    }

    /** The content of this message. */
    private String value;

    @Override
    public final short getTypeId() {
        return 2600;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Used for reading. value stays null until readFields finds its field.
     */
    public StringValue() {
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int extraFieldsStartPosition = super.readFields(buffer);
        // fields
        byte fieldsLeft = buffer.get();
        while(fieldsLeft > 0) {
            --fieldsLeft;
            final int valueFirstByte = Serializer.readFieldLength(buffer);
            final int fieldCode = buffer.getInt();

            final int currentPosition = buffer.position();
            switch (fieldCode) {
                // This code must match the one writeFields writes. Any other code is kept as an
                // extra field instead of setting value.
                case 100049392:
                    value = Serializer.readString(buffer);
                    break;
                default:
                    // unknown field, add to "extra fields"-list.
                    addExtraField(buffer, valueFirstByte, fieldCode, extraFieldsStartPosition);
            }
            // Called for both known and unknown fields, with the position just after the header.
            readExtraField(buffer, currentPosition, valueFirstByte, fieldCode);
        }

        return 1 + extraFieldsStartPosition;
    }

    @Override
    public final int writeFields(final ByteBuffer buffer) {
        int metaFieldsCount = super.writeFields(buffer);
        int fieldCount = 0;
        // The count placeholder is written first and filled in by writeFieldGroup once the number
        // of fields written is known.
        final int fieldCountPosition = writeLengthPlaceholder(buffer);
        int start;

        // A null value writes no field, so the count is zero and a reader leaves value null.
        if (value != null) {
            fieldCount++;
            start = writeHeaderPlaceholder(buffer, 100049392);

            Serializer.writeString(value, buffer);
            // The length in the header is patched after the string, since its encoded size is
            // known only then.
            patchLength(buffer, start);
        }

        writeFieldGroup(buffer, (byte) fieldCount, fieldCountPosition, metaFieldsCount);

        return metaFieldsCount + 1;
    }
}
