/*
 * Message with a string name and a long timestamp, coded as one group after the AbstractMessage
 * flags. It has no constructor that takes values, so the fields come only from readFields.
 * writeFields sends the name only when it is non-null and always sends the timestamp.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class UserNameMessage extends AbstractMessage {
    private String name;
    private long timestamp;

    @Override
    public final short getTypeId() {
        // This is a fixed id; TokenMessage has the same two field types but returns 2937.
        return 2910;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        byte numFields = buffer.get();

        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            switch (fieldId) {
                case 1330420718:
                    this.timestamp = Serializer.readLong(buffer);
                    break;
                // The id decides the field, so name and timestamp may come in either order.
                case 624436518:
                    this.name = Serializer.readString(buffer);
                    break;
                default:
                    this.addExtraField(buffer, expectedType, fieldId, totalSize);
            }
            
            this.readExtraField(buffer, startPos, expectedType, fieldId);
        }
        // Returns the superclass result plus one.
        return totalSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int totalSize = super.writeFields(buffer);
        int startPos = this.writeLengthPlaceholder(buffer);
        // The count ends at 2 with a name, 1 without.
        int numFields = 0;

        // A null name is skipped, and a reader keeps its prior name.
        if (this.name != null) {
            numFields++;
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 624436518);
            {
                Serializer.writeString(this.name, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 1330420718);
            {
                Serializer.writeLong(this.timestamp, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The final count is paired with startPos.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        return totalSize + 1;
    }
}
