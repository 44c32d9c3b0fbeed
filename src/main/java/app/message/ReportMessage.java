/*
 * Message with a session id, start and end times as longs, and four strings (title, description,
 * host, version), coded as one group after the AbstractMessage flags. No constructor takes values,
 * so readFields is the only setter shown. writeFields always writes the three longs and writes
 * each string only when it is non-null.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class ReportMessage extends AbstractMessage {
    /**
     * sessionId shares its wire id with ConnectionMessage.id and with the timestamp fields of
     * CounterMessage, TokenMessage and UserNameMessage.
     */
    private long sessionId;
    private String title;
    private String description;
    private String host;
    /**
     * startTime and endTime are stored as given, and no ordering between them is enforced here.
     */
    private long startTime;
    private long endTime;
    private String version;

    @Override
    public final short getTypeId() {
        return 2960;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        byte numFields = buffer.get();

        // This is a signed count byte, so negative values skip the loop.
        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            // There are seven known ids; an id not listed goes to addExtraField, and the loop
            // moves on to the next entry.
            switch (fieldId) {
                case 1330420718:
                    this.sessionId = Serializer.readLong(buffer);
                    break;
                case -905839116:
                    this.title = Serializer.readString(buffer);
                    break;
                case 111265:
                    this.description = Serializer.readString(buffer);
                    break;
                case 111089:
                    this.host = Serializer.readString(buffer);
                    break;
                case -1884274053:
                    this.startTime = Serializer.readLong(buffer);
                    break;
                case -1607727319:
                    this.endTime = Serializer.readLong(buffer);
                    break;
                case 1857906748:
                    this.version = Serializer.readString(buffer);
                    break;
                default:
                    this.addExtraField(buffer, expectedType, fieldId, totalSize);
            }
            
            // This is called after every entry, including unmatched ones, with the value's start
            // position.
            this.readExtraField(buffer, startPos, expectedType, fieldId);
        }
        return totalSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int totalSize = super.writeFields(buffer);
        int startPos = this.writeLengthPlaceholder(buffer);
        // The count grows with each written field: 7 when all four strings are set, 3 when all are
        // null.
        int numFields = 0;

        // The write order (endTime, version, host, description, title, startTime, sessionId)
        // differs from the read order; the id in each header lets readers place every value.
        numFields++;
        int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1607727319);
        {
            Serializer.writeLong(this.endTime, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        // Each of the four strings is written only when it is non-null, and counted only then.
        if (this.version != null) {
            numFields++;
            fieldStartPos = this.writeHeaderPlaceholder(buffer, 1857906748);
            {
                Serializer.writeString(this.version, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        if (this.host != null) {
            numFields++;
            fieldStartPos = this.writeHeaderPlaceholder(buffer, 111089);
            {
                Serializer.writeString(this.host, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        if (this.description != null) {
            numFields++;
            fieldStartPos = this.writeHeaderPlaceholder(buffer, 111265);
            {
                Serializer.writeString(this.description, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        if (this.title != null) {
            numFields++;
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -905839116);
            {
                Serializer.writeString(this.title, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -1884274053);
            {
                Serializer.writeLong(this.startTime, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, 1330420718);
            {
                Serializer.writeLong(this.sessionId, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The count and startPos go together once all seven checks are done.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        // Returns the superclass result plus one.
        return totalSize + 1;
    }
}
