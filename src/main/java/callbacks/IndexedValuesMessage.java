/*
 * Reads and writes a message with type id 4122 that holds a sequence number and two int arrays as
 * tagged fields. The layout is a one-byte field count followed, for each field, by a size
 * qualifier, an int descriptor and the value. Each array is written as an element count followed
 * by that many ints. The sequence is always written, and each array only when it is non-null.
 */
package callbacks;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

@Deprecated
public final class IndexedValuesMessage extends BaseMessage {
    private long sequence;
    private int[] values;
    private int[] keys;

    @Override
    public final short getTypeId() {
        return (short) 4122;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int headerSize = super.readFields(buffer);
        // Signed one-byte count of tagged fields, matching the byte counter that writeFields uses.
        int remaining = buffer.get();
        for (int i = 0; i < remaining; i++) {
            int sizeQualifier = Serializer.readFieldSize(buffer);
            int descriptorValue = buffer.getInt();
            int offset = buffer.position();
            switch (descriptorValue) {
                case -1335444549: {
                    // The array is sized from the element count on the wire and replaces any
                    // earlier array; a count of zero gives an empty array, not null.
                    int entryCount = Serializer.readCount(buffer);
                    keys = new int[entryCount];
                    for (int j = 0; j < entryCount; j++) {
                        int entry = Serializer.readInt(buffer);
                        keys[j] = entry;
                    }
                    break;
                }
                case -96015989: {
                    sequence = Serializer.readLong(buffer);
                    break;
                }
                case 111578632: {
                    int entryCount = Serializer.readCount(buffer);
                    values = new int[entryCount];
                    for (int j = 0; j < entryCount; j++) {
                        int entry = Serializer.readInt(buffer);
                        values[j] = entry;
                    }
                    break;
                }
                default: {
                    // Unmatched descriptors go to addExtraField with their size qualifier and the
                    // base result.
                    addExtraField(buffer, sizeQualifier, descriptorValue, headerSize);
                }
            }
            // Called for every field with the position where its value begins.
            readExtraField(buffer, offset, sizeQualifier, descriptorValue);
        }
        return headerSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int totalFields = super.writeFields(buffer);
        byte fieldsWritten = 0;
        int startPosition = writeLengthPlaceholder(buffer);
        // The sequence is counted and written unconditionally, so at least one field goes out;
        // with both arrays set the count is 3.
        fieldsWritten = (byte) (fieldsWritten + 1);
        int subPosition1 = writeHeaderPlaceholder(buffer, -96015989);
        Serializer.writeLong(sequence, buffer);
        patchLength(buffer, subPosition1);
        // A null array is left out rather than written as an empty one, so a reader keeps its own
        // value for it; an empty array is written as a count of zero.
        if (keys != null) {
            fieldsWritten = (byte) (fieldsWritten + 1);
            int position = writeHeaderPlaceholder(buffer, -1335444549);
            Serializer.writeCount(keys.length, buffer);
            // Example: keys {7, 9} is written as count 2, then 7, then 9.
            for (int value : keys)
                Serializer.writeInt(value, buffer);
            patchLength(buffer, position);
        }
        if (values != null) {
            fieldsWritten = (byte) (fieldsWritten + 1);
            int position = writeHeaderPlaceholder(buffer, 111578632);
            Serializer.writeCount(values.length, buffer);
            for (int value : values)
                Serializer.writeInt(value, buffer);
            patchLength(buffer, position);
        }
        // Count, start position and base result are handed on once every field has been written.
        writeFieldGroup(buffer, fieldsWritten, startPosition, totalFields);
        return totalFields + 1;
    }
}
