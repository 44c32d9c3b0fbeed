/*
 * Base for the message types in this package: adds three boolean flags on top of BaseMessage and
 * codes them as one field group. readFields and writeFields first call the superclass, then handle
 * their own group; each subclass repeats the pattern, so a buffer holds one group per class level,
 * base first.
 */
package app.message;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

public abstract class AbstractMessage extends BaseMessage {
    private boolean enabled;
    private boolean compressed;
    private boolean encrypted;

    /**
     * Returns 1.0 for every instance; no field feeds into it.
     */
    public double getEndpoints() {
        return 1.0;
    }

    @Override
    public String toString() {
        // Only the simple class name, such as CounterMessage, is returned; field values are not
        // shown.
        return this.getClass().getSimpleName();
    }

    public AbstractMessage(boolean enabled) {
        this(enabled, (byte)0);
    }

    /**
     * The byte argument is never read. Enabled comes from the caller, while compressed starts true
     * and encrypted false.
     */
    public AbstractMessage(boolean enabled, byte unusedDummy) {
        super();
        this.enabled = enabled;
        this.compressed = true;
        this.encrypted = false;
    }

    public AbstractMessage() {
        super();
    }

    @Override
    public int readFields(ByteBuffer buffer) {
        int totalSize = super.readFields(buffer);
        // This is a signed byte, so a count of 128 or more reads as negative and the loop does not
        // run.
        byte numFields = buffer.get();

        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex ++) {
            final int expectedType = Serializer.readType(buffer);
            final int fieldId = buffer.getInt();
            final int startPos = buffer.position();
            // Matching on id lets fields arrive in any order, and a flag missing from the input
            // keeps its prior value.
            switch (fieldId) {
                case -260576690:
                    this.encrypted = Serializer.readBoolean(buffer);
                    break;
                case -1183792455:
                    this.compressed = Serializer.readBoolean(buffer);
                    break;
                case 55126294:
                    this.enabled = Serializer.readBoolean(buffer);
                    break;
                default:
                    this.addExtraField(buffer, expectedType, fieldId, totalSize);
            }
            
            this.readExtraField(buffer, startPos, expectedType, fieldId);
        }
        // Returns one more than the superclass result, so every class level adds one.
        return totalSize + 1;
    }

    @Override
    public int writeFields(ByteBuffer buffer) {
        int totalSize = super.writeFields(buffer);
        int startPos = this.writeLengthPlaceholder(buffer);

        int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1183792455);
        {
            Serializer.writeBoolean(this.compressed, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        fieldStartPos = this.writeHeaderPlaceholder(buffer, -260576690);
        {
            Serializer.writeBoolean(this.encrypted, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        fieldStartPos = this.writeHeaderPlaceholder(buffer, 55126294);
        {
            Serializer.writeBoolean(this.enabled, buffer);
        }
        this.patchLength(buffer, fieldStartPos);

        // The count is always 3, since none of the flags is optional.
        this.writeFieldGroup(buffer, (byte)3, startPos, totalSize);
        return totalSize + 1;
    }
}
