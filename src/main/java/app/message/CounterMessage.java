/*
 * Message with an int count and a long timestamp, coded as one group after the AbstractMessage
 * flags. It has no constructor of its own, so the fields are set only by readFields.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class CounterMessage extends AbstractMessage {
    private int count;
    private long timestamp;

    @Override
    public final short getTypeId() {
        return 2909;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        byte numFields = buffer.get();

        // Unknown ids are not matched here; they go to addExtraField instead.
        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            switch (fieldId) {
                case -1914828429:
                    this.count = Serializer.readInt(buffer);
                    break;
                // The same id number appears in ConnectionMessage, ReportMessage and TokenMessage,
                // each within its own switch.
                case 1330420718:
                    this.timestamp = Serializer.readLong(buffer);
                    break;
                default:
                    this.addExtraField(buffer, expectedType, fieldId, totalSize);
            }
            
            this.readExtraField(buffer, startPos, expectedType, fieldId);
        }
        // Returns the superclass result plus one, two above BaseMessage.
        return totalSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int totalSize = super.writeFields(buffer);
        int startPos = this.writeLengthPlaceholder(buffer);

        // Both fields are primitives, so neither is skipped, and the count passed to
        // writeFieldGroup is a fixed 2.
        int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1914828429);
        {
            Serializer.writeInt(this.count, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        fieldStartPos = this.writeHeaderPlaceholder(buffer, 1330420718);
        {
            Serializer.writeLong(this.timestamp, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        this.writeFieldGroup(buffer, (byte)2, startPos, totalSize);
        return totalSize + 1;
    }
}
