/*
 * Message with three ints, coded as one group after the AbstractMessage flags. The fields have
 * package access rather than private, so other classes in app.message can read or set them
 * directly; otherwise only readFields fills them. writeFields sends all three every time, in the
 * order third, second, first.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class LevelMessage extends AbstractMessage {
    int first;
    int second;
    int third;

    @Override
    public final short getTypeId() {
        return 2917;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        byte numFields = buffer.get();

        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            // Each entry is read as a type, then a 4-byte int id, then the value; startPos marks
            // where the value begins.
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            // Ids map to fields regardless of order, so the reversed write order reads back to the
            // same fields.
            switch (fieldId) {
                case -189540954:
                    this.third = Serializer.readInt(buffer);
                    break;
                case -1734006794:
                    this.first = Serializer.readInt(buffer);
                    break;
                case 881603830:
                    this.second = Serializer.readInt(buffer);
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
        // Since no int field is optional, the count always ends at 3.
        int numFields = 0;

        numFields++;
        int fieldStartPos = this.writeHeaderPlaceholder(buffer, -189540954);
        {
            Serializer.writeInt(this.third, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, 881603830);
            {
                Serializer.writeInt(this.second, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -1734006794);
            {
                Serializer.writeInt(this.first, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The count goes with startPos from writeLengthPlaceholder.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        return totalSize + 1;
    }
}
