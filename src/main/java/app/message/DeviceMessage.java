/*
 * Message with a long stamp, a string label and an int code, coded as one group after the
 * AbstractMessage flags. Only readFields sets the fields, since no constructor takes values.
 * writeFields always sends stamp and code and drops a null label.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class DeviceMessage extends AbstractMessage {
    private long stamp;
    private String label;
    private int code;

    @Override
    public final short getTypeId() {
        return 2969;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        byte numFields = buffer.get();

        // A count byte of 128 or more is negative and skips the loop.
        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            switch (fieldId) {
                case 1649733957:
                    this.stamp = Serializer.readLong(buffer);
                    break;
                case 102291781:
                    this.label = Serializer.readString(buffer);
                    break;
                // This is the same id as ConnectionMessage.level and MachineInfoMessage.code; each
                // class decodes it in its own switch.
                case -1443801150:
                    this.code = Serializer.readInt(buffer);
                    break;
                default:
                    this.addExtraField(buffer, expectedType, fieldId, totalSize);
            }
            
            this.readExtraField(buffer, startPos, expectedType, fieldId);
        }
        return totalSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int totalSize = super.writeFields(buffer);
        int startPos = this.writeLengthPlaceholder(buffer);
        // Fields are counted as they are written, since the label may be absent: 3 with a label, 2
        // without.
        int numFields = 0;

        numFields++;
        int fieldStartPos = this.writeHeaderPlaceholder(buffer, 1649733957);
        {
            Serializer.writeLong(this.stamp, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        // A null label is skipped; a reader then leaves its own label unchanged.
        if (this.label != null) {
            numFields++;
            fieldStartPos = this.writeHeaderPlaceholder(buffer, 102291781);
            {
                Serializer.writeString(this.label, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -1443801150);
            {
                Serializer.writeInt(this.code, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The startPos from writeLengthPlaceholder is paired here with the final count.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        return totalSize + 1;
    }
}
