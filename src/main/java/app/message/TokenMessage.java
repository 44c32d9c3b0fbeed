/*
 * Message with a string name and a long timestamp, coded as one group after the AbstractMessage
 * flags. The two-argument constructor sets both fields; the no-argument form leaves them for
 * readFields. writeFields always sends the timestamp and sends the name only when it is non-null.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class TokenMessage extends AbstractMessage {
    private String name;
    private long timestamp;

    public TokenMessage(long header, String field) {
        // super() keeps all three inherited flags false, unlike the constructors that pass a flag.
        super();
        // header becomes timestamp, and field becomes name.
        this.timestamp = header;
        this.name = field;
    }

    @Override
    public final short getTypeId() {
        return 2937;
    }

    public TokenMessage(){
        super();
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
                // The name id is unique to this class, while the timestamp id is shared with
                // CounterMessage and UserNameMessage.
                case -1613589672:
                    this.name = Serializer.readString(buffer);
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
        // The count ends at 2 with a name, 1 without.
        int numFields = 0;

        // A null name is left out and not counted.
        if (this.name != null) {
            numFields++;
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1613589672);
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

        // The count goes last, after the optional name has been decided.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        return totalSize + 1;
    }
}
