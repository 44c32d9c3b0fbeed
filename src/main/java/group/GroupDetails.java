/*
 * Holds a group's name, style settings, panel options and a flag byte as a message with type id
 * 0x132, stored as a keyed field group. writeFields emits each field as an integer key plus a
 * length-patched payload, and readFields matches entries back by key, so both methods must use the
 * same keys. The no-argument constructor starts settings and info as empty objects.
 */
package group;

import app.codec2.Serializer;
import app.layout.PanelOptions;
import app.layout.StyleSet;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import protocol.BaseRuntimeException;

public final class GroupDetails extends BaseMessage implements Cloneable {

    private String name;
    private StyleSet settings;
    private PanelOptions info;
    /**
     * Written on every call to writeFields, even when zero, unlike the other fields.
     */
    private byte flags;

    @Override
    public final Object clone() {
        return copy();
    }

    public GroupDetails() {
        settings = new StyleSet();
        info = new PanelOptions();
        flags = 0;
    }

    public final StyleSet getSettings() {
        // A null settings, which the byte constructor leaves behind, is replaced by an empty
        // StyleSet, so callers never receive null.
        if (settings == null)
            settings = new StyleSet();
        return settings;
    }

    private GroupDetails copy() {
        try {
            return (GroupDetails) super.clone();
        } catch (CloneNotSupportedException e) {
            // clone cannot throw the checked exception, so it is wrapped in the unchecked
            // BaseRuntimeException.
            throw new BaseRuntimeException(e);
        }
    }

    @Override
    public final short getTypeId() {
        return 0x132;
    }

    public GroupDetails(byte flags) {
    }

    @Override
    public final int readFields(ByteBuffer buf) {
        int sh = super.readFields(buf);
        // Field count, followed by that many entries, each made of a size, an integer key and a
        // payload.
        byte nf = buf.get();
        for (int n = 0; n < nf; ++n) {
            int _osh = Serializer.readSize(buf);
            int key = buf.getInt();
            // Payload start, passed to readExtraField after the switch with the size, so every
            // entry, known or not, goes through it.
            int os = buf.position();
            switch (key) {
                case -1242999413:
                    info = (PanelOptions) deserialize(buf);
                    break;
                case -1204520391:
                    settings = (StyleSet) deserialize(buf);
                    break;
                case 96619420:
                    name = Serializer.readString(buf);
                    break;
                case 97513095:
                    flags = Serializer.readByte(buf);
                    break;
                default:
                    // Keys not listed above go to addExtraField instead of failing the read.
                    addExtraField(buf, _osh, key, sh);
            }
            readExtraField(buf, os, _osh, key);
        }
        return sh + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buf) {
        int sh = super.writeFields(buf);
        byte nf = 0;
        // Reserves the group header first because the field count is known only after every
        // present field is written; writeFieldGroup fills it in.
        int _ph = writeLengthPlaceholder(buf);
        if (info != null) {
            ++nf;
            int _offset = writeHeaderPlaceholder(buf, -1242999413);
            info.toBytes(buf);
            patchLength(buf, _offset);
        }
        if (name != null) {
            ++nf;
            int _offset = writeHeaderPlaceholder(buf, 96619420);
            Serializer.writeString(name, buf);
            patchLength(buf, _offset);
        }
        // With name null and info and settings set, nf ends at 3, since flags is always counted.
        ++nf;
        int _offset = writeHeaderPlaceholder(buf, 97513095);
        Serializer.writeByte(flags, buf);
        patchLength(buf, _offset);
        if (settings != null) {
            ++nf;
            int _offset2 = writeHeaderPlaceholder(buf, -1204520391);
            settings.toBytes(buf);
            patchLength(buf, _offset2);
        }
        writeFieldGroup(buf, nf, _ph, sh);
        return sh + 1;
    }
}
