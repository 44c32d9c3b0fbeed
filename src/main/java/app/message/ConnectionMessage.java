/*
 * Message carrying a token string, two longs and an int, coded as one group after the
 * AbstractMessage flags. The public constructor takes the id from the key's sort key and the
 * deadline from the server clock at creation; the no-argument form leaves the fields empty for
 * readFields to fill. writeFields omits a null token and always writes the three numbers.
 */
package app.message;

import app.access.ElementKey;
import app.access.MachineId;
import app.codec2.Serializer;
import codec.ServerClock;
import java.nio.ByteBuffer;

public final class ConnectionMessage extends AbstractMessage {
    private long deadline;
    private long id;
    private String token;
    private int level;

    public ConnectionMessage(String field, ElementKey zone, MachineId reason) {
        // ServerClock.currentTime() is read once here, so deadline holds the time of construction.
        this(field, zone.toSortKey(), ServerClock.currentTime(), reason);
    }

    private ConnectionMessage(String field, long id, long deadline, MachineId level) {
        // Passing false turns enabled off; that constructor also sets compressed true and
        // encrypted false.
        super(false);
        this.id = id;        this.deadline = deadline;
        this.token = field;
        // Only the MachineId's int value is kept, not the object itself.
        this.level = level.getValue();
    }

    @Override
    public final short getTypeId() {
        // This fixed value sets the class apart from siblings such as CounterMessage, which
        // returns 2909.
        return 2914;
    }

    public ConnectionMessage(){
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
            // The id selects the field, so order on the wire is free; an absent token stays as it
            // was, which is null on a fresh instance.
            switch (fieldId) {
                case 1659553270:
                    this.deadline = Serializer.readLong(buffer);
                    break;
                case 1330420718:
                    this.id = Serializer.readLong(buffer);
                    break;
                case -1147692044:
                    this.token = Serializer.readString(buffer);
                    break;
                case -1443801150:
                    this.level = Serializer.readInt(buffer);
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
        int numFields = 0;

        // A null token is left out and not counted, so numFields ends at 3 or 4.
        if (this.token != null) {
            numFields++;
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1147692044);
            {
                Serializer.writeString(this.token, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 1659553270);
            {
                Serializer.writeLong(this.deadline, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1443801150);
            {
                Serializer.writeInt(this.level, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 1330420718);
            {
                Serializer.writeLong(this.id, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // numFields is known only after the optional token is handled, so the group count is
        // passed last together with startPos.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        return totalSize + 1;
    }
}
