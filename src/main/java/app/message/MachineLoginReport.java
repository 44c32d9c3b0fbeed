/*
 * Message with ten fields (a boolean, two strings, two floats, four ints and a long), coded as one
 * group after the AbstractMessage flags. There is no constructor that takes values, so readFields
 * is the only setter shown. writeFields always sends the eight primitive fields and adds device
 * and account only when they are non-null; toString shows only ratio.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class MachineLoginReport extends AbstractMessage {
    private boolean online;
    private String device;
    /**
     * ratio is the value shown by toString.
     */
    private float ratio;
    private float bias;
    private int status;
    private String account;
    private int region;
    private long lastSeen;
    private int attempts;
    private int retries;

    @Override
    public final String toString() {
        // This replaces the class-name toString. A ratio of 0.5f gives "MachineLoginReport with
        // ot=0.5", and the other fields are not shown.
        return "MachineLoginReport with ot=" + ratio;
    }

    @Override
    public final short getTypeId() {
        // This is a fixed id; sibling classes use others, for example 2916 for MachineInfoMessage.
        return 2903;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        // This is a signed byte, so the loop runs that many times, or not at all if it is
        // negative.
        byte numFields = buffer.get();

        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            // There are ten known ids, and any other goes to addExtraField. Order on the wire is
            // free because each case is chosen by id.
            switch (fieldId) {
                case 1957241260:
                    this.retries = Serializer.readInt(buffer);
                    break;
                case -1905344507:
                    this.attempts = Serializer.readInt(buffer);
                    break;
                case -1065510214:
                    this.online = Serializer.readBoolean(buffer);
                    break;
                // This is the same id as DeviceMessage.code and ConnectionMessage.level, each read
                // as an int.
                case -1443801150:
                    this.status = Serializer.readInt(buffer);
                    break;
                case 3446913:
                    this.region = Serializer.readInt(buffer);
                    break;
                case -786804888:
                    this.device = Serializer.readString(buffer);
                    break;
                case 1634032845:
                    this.account = Serializer.readString(buffer);
                    break;
                case -710337417:
                    this.lastSeen = Serializer.readLong(buffer);
                    break;
                // bias and ratio are both floats with different ids; swapping these cases would
                // swap the two values without any error.
                case 49835185:
                    this.bias = Serializer.readFloat(buffer);
                    break;
                case -401007680:
                    this.ratio = Serializer.readFloat(buffer);
                    break;
                default:
                    this.addExtraField(buffer, expectedType, fieldId, totalSize);
            }
            
            // This runs for every entry, matched or not, with the value's start position.
            this.readExtraField(buffer, startPos, expectedType, fieldId);
        }
        return totalSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int totalSize = super.writeFields(buffer);
        int startPos = this.writeLengthPlaceholder(buffer);
        // The count rises as fields go out: 10 with both strings, 8 with neither.
        int numFields = 0;

        // A null device is omitted, and a reader keeps its prior value.
        if (this.device != null) {
            numFields++;
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -786804888);
            {
                Serializer.writeString(this.device, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        // Primitive fields have no null case, so bias and the rest are always written and counted.
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 49835185);
            {
                Serializer.writeFloat(this.bias, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        // The same rule applies to account.
        if (this.account != null) {
            numFields++;
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 1634032845);
            {
                Serializer.writeString(this.account, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1443801150);
            {
                Serializer.writeInt(this.status, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1905344507);
            {
                Serializer.writeInt(this.attempts, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -710337417);
            {
                Serializer.writeLong(this.lastSeen, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 1957241260);
            {
                Serializer.writeInt(this.retries, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -401007680);
            {
                Serializer.writeFloat(this.ratio, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 3446913);
            {
                Serializer.writeInt(this.region, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1065510214);
            {
                Serializer.writeBoolean(this.online, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The count is passed last; it is at most 10 here, well under the signed byte limit of
        // 127.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        // Returns the superclass result plus one.
        return totalSize + 1;
    }
}
