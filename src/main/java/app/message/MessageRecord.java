/*
 * Decodes and encodes one message's fields after the superclass's own, each tagged by a fixed int
 * key and framed with a length. readFields reads a one-byte count and dispatches each field by
 * key, so fields may arrive in any order. Unknown keys go to skipUnknownField. writeFields emits
 * only the non-null strings but always the int, then patches the count in through endFields.
 */
package app.message;

import java.nio.ByteBuffer;

import app.codec2.Serializer;

public final class MessageRecord extends AbstractMessage {

    private String title;
    private String description;
    int value;

    @Override
    public final short getTypeId() {
        return 2912;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        final int start = super.readFields(buffer);
        int numFields = buffer.get();
        for (int i = 0; i < numFields; i++) {
            int len = Serializer.readLength(buffer);
            int checksum = buffer.getInt();
            // Saved so checkFieldEnd can compare where the value ended against the declared len,
            // whichever case ran.
            int valueStart = buffer.position();
            switch (checksum) {
                    case 31228997:
                            this.description = Serializer.readString(buffer);
                            break;
                    case 624436518:
                            this.title = Serializer.readString(buffer);
                            break;
                    case -1034364087:
                            this.value = Serializer.readInt(buffer);
                            break;
                    default:
                            skipUnknownField(buffer, len, checksum, start);
                            break;
            }
            checkFieldEnd(buffer, valueStart, len, checksum);
        }
        // Both methods return one more than the superclass's value, so the read and write paths
        // stay in step.
        return start + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        final int baseFieldCount = super.writeFields(buffer);
        int numFields = 0;
        final int checksumPos = beginFields(buffer);
        if (this.description != null) {
           ++numFields;
           final int startPos1 = beginField(buffer, 31228997);
           Serializer.writeString(this.description, buffer);
           endField(buffer, startPos1);
        }
        if (this.title != null) {
            ++numFields;
            final int startPos1 = beginField(buffer, 624436518);
            Serializer.writeString(this.title, buffer);
            endField(buffer, startPos1);
        }
        // value is a primitive and has no null case, so it is written every time and the count is
        // never below 1.
        ++numFields;
        final int startPos1 = beginField(buffer, -1034364087);
        Serializer.writeInt(this.value, buffer);
        endField(buffer, startPos1);
        // The count goes out as one byte, matching the single byte readFields reads back.
        endFields(buffer, (byte) numFields, checksumPos, baseFieldCount);
        return baseFieldCount + 1;
    }
}
