/*
 * Message with a text string and int height and width, coded as one group after the
 * AbstractMessage flags. No constructor sets values, so the fields come only from readFields.
 * writeFields sends height, then text if it is non-null, then width.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class LabelMessage extends AbstractMessage {
    private String text;
    private int height;
    private int width;

    @Override
    public final short getTypeId() {
        return 2924;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        byte numFields = buffer.get();

        // The loop runs once per declared field; a count byte of 128 or more is negative and runs
        // none.
        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            switch (fieldId) {
                case 1080393667:
                    this.height = Serializer.readInt(buffer);
                    break;
                case -1846480678:
                    this.width = Serializer.readInt(buffer);
                    break;
                // This is the same id as PositionMessage.tag, which is also a string there.
                case -172367055:
                    this.text = Serializer.readString(buffer);
                    break;
                default:
                    this.addExtraField(buffer, expectedType, fieldId, totalSize);
            }
            
            this.readExtraField(buffer, startPos, expectedType, fieldId);
        }
        // Returns one more than the AbstractMessage result.
        return totalSize + 1;
    }

    @Override

    public final int writeFields(ByteBuffer buffer) {
        int totalSize = super.writeFields(buffer);
        int startPos = this.writeLengthPlaceholder(buffer);
        // Fields are counted while writing: 3 with text, 2 when text is null.
        int numFields = 0;

        numFields++;
        int fieldStartPos = this.writeHeaderPlaceholder(buffer, 1080393667);
        {
            Serializer.writeInt(this.height, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        // Null text is left out, and a reader keeps whatever text it had.
        if (this.text != null) {
            numFields++;
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -172367055);
            {
                Serializer.writeString(this.text, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -1846480678);
            {
                Serializer.writeInt(this.width, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The final count is known only here, after the optional text has been handled.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        return totalSize + 1;
    }
}
