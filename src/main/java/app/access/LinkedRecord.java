package app.access;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Holds the key to a linked record and further keys.
 */
public final class LinkedRecord extends BaseMessage {
    /** The key to the record this entry is connected to */
    private ElementKey key;

    /** Further keys of this entry. */
    private ArrayList<ElementKey> entries;

    /** Optional label. */
    private StringValue label;

    /* fieldCount: 3 */
    public final ElementKey getKey() {
        return key;
    }

    @Override
    public final short getTypeId() {
        return 2601;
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
                case 106164915:
                    // Codes must match those written by writeFields. The order on the wire does
                    // not matter because each field is chosen by its code.
                    key = ElementKey.read(buffer);
                    break;
                case -370932269:
                    final int entriesCount = Serializer.readCount(buffer);
                    // The capacity is capped by the bytes remaining, so a large count does not
                    // preallocate a huge list. A count of zero still leaves a non-null empty list.
                    entries = new ArrayList<ElementKey>(Math.min(entriesCount, buffer.remaining()));
                    for (int i = 0; i < entriesCount; i++) {
                        // This local shadows the field key. The field is set only by the case
                        // above.
                        final ElementKey key = ElementKey.read(buffer);
                        entries.add(key);
                    }
                    break;
                case 3059181:
                    // The label is a nested message read through deserialize, and the cast
                    // requires it to be a StringValue.
                    label = (StringValue) deserialize(buffer);
                    break;
                default:
                    // unknown field, add to "extra fields"-list.
                    addExtraField(buffer, valueFirstByte, fieldCode, extraFieldsStartPosition);
            }
            readExtraField(buffer, currentPosition, valueFirstByte, fieldCode);
        }

        return 1 + extraFieldsStartPosition;
    }
    @Override
    public final int writeFields(final ByteBuffer buffer) {
        int metaFieldsCount = super.writeFields(buffer);
        int fieldCount = 0;
        int fieldCountPosition = writeLengthPlaceholder(buffer);
        int start;

        // Serialize fields.
        if (entries != null) {
            // Fields are written as entries, label, key. The reader dispatches on the code, so
            // this order need not match its switch.
            fieldCount++;
            start = writeHeaderPlaceholder(buffer, -370932269);

            final int size = entries.size();
            Serializer.writeCount(size, buffer);
            int count = size;
            for (ElementKey k : entries) {
                k.write(buffer);
                count--;
            }
            // Confirms the loop wrote exactly as many keys as the count written before them.
            assert count == 0;
            patchLength(buffer, start);
        }

        if (label != null) {
            fieldCount++;
            start = writeHeaderPlaceholder(buffer, 3059181);
            label.toBytes(buffer);
            patchLength(buffer, start);
        }

        // Each field is optional. A null field is skipped and not counted, so the count written is
        // 0 to 3.
        if (key != null) {
            fieldCount++;
            start = writeHeaderPlaceholder(buffer, 106164915);
            key.write(buffer);
            patchLength(buffer, start);
        }

        // Write the number of fields written.
        writeFieldGroup(buffer, (byte) fieldCount, fieldCountPosition, metaFieldsCount);

        return metaFieldsCount + 1;
    }

}
