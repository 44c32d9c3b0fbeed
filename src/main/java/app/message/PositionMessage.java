/*
 * Message with float latitude and longitude and a string tag, coded as one group after the
 * AbstractMessage flags. The fields are filled only by readFields. writeFields always sends
 * latitude and longitude, and sends tag only when it is non-null.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class PositionMessage extends AbstractMessage {
    private float longitude;
    private String tag;
    private float latitude;

    @Override
    public final short getTypeId() {
        return 2925;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        byte numFields = buffer.get();

        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            // Matching is by id, so latitude, longitude and tag can come in any order.
            switch (fieldId) {
                case 749760232:
                    this.latitude = Serializer.readFloat(buffer);
                    break;
                case -187077857:
                    this.longitude = Serializer.readFloat(buffer);
                    break;
                // This is the same id as LabelMessage.text.
                case -172367055:
                    this.tag = Serializer.readString(buffer);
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
        // The count ends at 3 with a tag, 2 without.
        int numFields = 0;

        numFields++;
        int fieldStartPos = this.writeHeaderPlaceholder(buffer, 749760232);
        {
            Serializer.writeFloat(this.latitude, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        // longitude follows latitude on write, but readers do not rely on this order.
        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -187077857);
            {
                Serializer.writeFloat(this.longitude, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        // A null tag is skipped, and a reader then keeps its own tag, which is null on a fresh
        // instance.
        if (this.tag != null) {
            numFields++;
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -172367055);
            {
                Serializer.writeString(this.tag, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The count byte goes with startPos once all fields are written.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        return totalSize + 1;
    }
}
