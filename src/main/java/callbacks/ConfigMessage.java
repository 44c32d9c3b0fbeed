/*
 * Reads and writes a message with type id 4100 as a counted set of tagged fields placed after the
 * BaseMessage base fields. readFields matches each tagged field's int descriptor against seven
 * known values and hands any other descriptor to addExtraField, so the order of fields on the wire
 * does not matter. writeFields writes the two object fields only when they are non-null and the
 * five primitives always, counts what it wrote, and passes that count to writeFieldGroup.
 */
package callbacks;

import address.RawAddress;
import app.access.MachineId;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class ConfigMessage extends BaseMessage {
    private RawAddress config;
    private boolean enabled;
    private MachineId machineId;
    private long timestamp;
    private double ratio;
    private int size;
    private int kind;

    @Override
    public final short getTypeId() {
        return (short) 4100;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        // The base class reads its own fields first; its result is passed to addExtraField and is
        // the basis of this method's return value.
        int headerSize = super.readFields(buffer);
        // One signed byte gives the number of tagged fields that follow; each has a size
        // qualifier, a four-byte descriptor and then its value.
        int remaining = buffer.get();
        for (int i = 0; i < remaining; i++) {
            int sizeQualifier = Serializer.readFieldSize(buffer);
            int descriptorValue = buffer.getInt();
            // Position just after the descriptor, where the value starts; it is handed to
            // readExtraField once the switch has run.
            int offset = buffer.position();
            switch (descriptorValue) {
                case -1905344507: {
                    size = Serializer.readInt(buffer);
                    break;
                }
                case -1443801150: {
                    machineId = MachineId.read(buffer);
                    break;
                }
                case -1147692044: {
                    config = RawAddress.readUnmasked(buffer);
                    break;
                }
                case -1065510214: {
                    enabled = Serializer.readBoolean(buffer);
                    break;
                }
                case -710337417: {
                    timestamp = Serializer.readLong(buffer);
                    break;
                }
                case 49835185: {
                    ratio = Serializer.readDouble(buffer);
                    break;
                }
                case 1957241260: {
                    kind = Serializer.readInt(buffer);
                    break;
                }
                default: {
                    // Descriptors not matched above go to addExtraField along with their size
                    // qualifier and the base result.
                    addExtraField(buffer, sizeQualifier, descriptorValue, headerSize);
                }
            }
            // Called for every field, matched or not, with the position where that field's value
            // began.
            readExtraField(buffer, offset, sizeQualifier, descriptorValue);
        }
        // One more than the base result, the same rule writeFields uses for its return value.
        return headerSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int totalFields = super.writeFields(buffer);
        // This is a byte counter to match the one-byte count that readFields reads back.
        byte fieldsWritten = 0;
        // The position returned here is later passed to writeFieldGroup together with the field
        // count.
        int startPosition = writeLengthPlaceholder(buffer);
        // A null config is left out entirely, and a reader that never sees this descriptor leaves
        // its own config unchanged.
        if (config != null) {
            fieldsWritten = (byte) (fieldsWritten + 1);
            // Every field follows the same pattern: take the header position before writing the
            // value, then hand that position to patchLength after the value is written.
            int position = writeHeaderPlaceholder(buffer, -1147692044);
            config.write(buffer);
            patchLength(buffer, position);
        }
        // Primitive fields have no null case and are always written, so at least five fields go
        // out; with config null and machineId set the count is 6, and with both set it is 7.
        fieldsWritten = (byte) (fieldsWritten + 1);
        int ratioPos = writeHeaderPlaceholder(buffer, 49835185);
        Serializer.writeDouble(ratio, buffer);
        patchLength(buffer, ratioPos);
        if (machineId != null) {
            fieldsWritten = (byte) (fieldsWritten + 1);
            int idPos = writeHeaderPlaceholder(buffer, -1443801150);
            machineId.write(buffer);
            patchLength(buffer, idPos);
        }
        fieldsWritten = (byte) (fieldsWritten + 1);
        int sizePos = writeHeaderPlaceholder(buffer, -1905344507);
        Serializer.writeInt(size, buffer);
        patchLength(buffer, sizePos);
        fieldsWritten = (byte) (fieldsWritten + 1);
        int timestampPos = writeHeaderPlaceholder(buffer, -710337417);
        Serializer.writeLong(timestamp, buffer);
        patchLength(buffer, timestampPos);
        fieldsWritten = (byte) (fieldsWritten + 1);
        int kindPos = writeHeaderPlaceholder(buffer, 1957241260);
        Serializer.writeInt(kind, buffer);
        patchLength(buffer, kindPos);
        fieldsWritten = (byte) (fieldsWritten + 1);
        int enabledPos = writeHeaderPlaceholder(buffer, -1065510214);
        Serializer.writeBoolean(enabled, buffer);
        patchLength(buffer, enabledPos);
        // Count, start position and base result are handed on only after every field has been
        // written.
        writeFieldGroup(buffer, fieldsWritten, startPosition, totalFields);
        return totalFields + 1;
    }
}
