/*
 * Message describing the running JVM: OS name and version, Java version, maximum memory and a
 * caller-given code, coded as one group after the AbstractMessage flags. The int constructor
 * collects these from system properties and Runtime at creation; the no-argument form leaves them
 * empty for readFields. writeFields always sends code and maxMemory and skips any null string.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class MachineInfoMessage extends AbstractMessage {
    private long maxMemory;
    private String osVersion;
    private String javaVersion;
    private String osName;
    private int code;

    public MachineInfoMessage(int field) {
        // Passing true turns enabled on; compressed starts true and encrypted false.
        super(true);
        // System.getProperty returns null for a missing key, and writeFields then leaves that
        // string out.
        this.osName = System.getProperty("os.name");
        this.osVersion = System.getProperty("os.version");
        // Runtime.maxMemory gives Long.MAX_VALUE when the JVM has no limit, so very large values
        // are possible.
        this.maxMemory = java.lang.Runtime.getRuntime().maxMemory();
        this.javaVersion = System.getProperty("java.version");
        // The int argument is stored unchanged as code.
        this.code = field;
    }

    @Override
    public final short getTypeId() {
        return 2916;
    }

    public MachineInfoMessage(){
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
            // Fields are matched by id, so the write order (javaVersion, code, maxMemory,
            // osVersion, osName) does not matter here.
            switch (fieldId) {
                case -1077756671:
                    this.maxMemory = Serializer.readLong(buffer);
                    break;
                case 1812004436:
                    this.osVersion = Serializer.readString(buffer);
                    break;
                case 3254818:
                    this.javaVersion = Serializer.readString(buffer);
                    break;
                // This is the same id as FlagMessage.label.
                case -887328209:
                    this.osName = Serializer.readString(buffer);
                    break;
                case -1443801150:
                    this.code = Serializer.readInt(buffer);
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
        // The count ranges from 2, when all three strings are null, to 5.
        int numFields = 0;

        // Each string is written only when it is non-null, and counted only then.
        if (this.javaVersion != null) {
            numFields++;
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 3254818);
            {
                Serializer.writeString(this.javaVersion, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1443801150);
            {
                Serializer.writeInt(this.code, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        numFields++;
        {
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -1077756671);
            {
                Serializer.writeLong(this.maxMemory, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        if (this.osVersion != null) {
            numFields++;
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, 1812004436);
            {
                Serializer.writeString(this.osVersion, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }
        if (this.osName != null) {
            numFields++;
            int fieldStartPos = this.writeHeaderPlaceholder(buffer, -887328209);
            {
                Serializer.writeString(this.osName, buffer);
            }
            this.patchLength(buffer, fieldStartPos);
        }

        // The count is passed after every optional string has been checked.
        this.writeFieldGroup(buffer, (byte)numFields, startPos, totalSize);
        return totalSize + 1;
    }
}
