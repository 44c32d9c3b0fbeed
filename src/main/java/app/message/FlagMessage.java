/*
 * Message with a long sequence, two booleans and a string label, coded as one group after the
 * AbstractMessage flags. Fields are set only through readFields. writeFields always sends active,
 * sequence and verified, and sends label only when it is non-null.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class FlagMessage extends AbstractMessage {
    private long sequence;
    /**
     * active and verified are separate from the inherited enabled, compressed and encrypted flags
     * and use their own ids.
     */
    private boolean active;
    private String label;
    private boolean verified;

    @Override
    public final short getTypeId() {
        return 2935;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        byte numFields = buffer.get();

        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            // The id decides the target field, so the write order (active, label, sequence,
            // verified) need not match this switch.
            switch (fieldId) {
                case 3599307:
                    this.sequence = Serializer.readLong(buffer);
                    break;
                case -1609594047:
                    this.active = Serializer.readBoolean(buffer);
                    break;
                // This is the same id as MachineInfoMessage.osName, which is decoded there as a
                // string too.
                case -887328209:
                    this.label = Serializer.readString(buffer);
                    break;
                case 1525164849:
                    this.verified = Serializer.readBoolean(buffer);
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
        // The count starts at zero and grows for each written field: 4 with a label, 3 without.
        int numFields = 0;

        numFields++;
        int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1609594047);
        {
            Serializer.writeBoolean(this.active, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        // A null label is omitted and not counted.
        if (this.label != null) {
            numFields++;
            fieldStartPos = this.writeHeaderPlaceholder(buffer, -887328209);
            {
                Serializer.writeString(this.label, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, 3599307);
            {
                Serializer.writeLong(this.sequence, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            fieldStartPos = this.writeHeaderPlaceholder(buffer, 1525164849);
            {
                Serializer.writeBoolean(this.verified, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The count goes last, after every optional field has been decided.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        // Returns the superclass result plus one.
        return totalSize + 1;
    }
}
