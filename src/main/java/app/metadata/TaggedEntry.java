/*
 * Extends EntryInfo with a flagged boolean and an optional label. Both fields take part in
 * equality, hashing and copying, and both are serialized as keyed fields after the base class
 * fields.
 */
package app.metadata;

import app.codec2.Serializer;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Entry info that adds a flag and a label to the base fields; getTypeId returns a fixed 1451.
 */
public final class TaggedEntry extends EntryInfo {
    private boolean flagged;
    private String label;

    @Override public final short getTypeId() {
        return 1451;
    }

    /**
     * Equal only to another TaggedEntry whose base fields pass EntryInfo.equals and whose flag and
     * label match. Labels are compared null-safely.
     */
    @Override public final boolean equals(Object o) {
        boolean ok = false;
        if (o instanceof TaggedEntry) {
            TaggedEntry ei = (TaggedEntry) o;
            ok = super.equals(o);
            ok = ok && ((ei.flagged == flagged) && Objects.equals(label, ei.label));
        }

        return ok;
    }

    @Override public final int hashCode() {
        // Combines the base hash with the label hash and 1231 or 1237 for the flag, the values
        // Boolean.hashCode uses, so equal entries get equal hashes.
        return super.hashCode() ^ (Objects.hashCode(label) ^ (flagged ? 1231 : 1237));
    }

    @Override public final EntryInfo copy() {
        // Builds a new object from the inherited title, hidden, readOnly and priority fields plus
        // this class's flag and label.
        return new TaggedEntry(title, hidden, readOnly, priority, flagged, label);
    }

    private TaggedEntry(String title, boolean hidden, boolean readOnly, byte Priority, boolean flagged, String label) {
        super(title, hidden, readOnly, Priority);
        this.flagged = flagged;
        this.label = label;
    }

    /**
     * Leaves flagged false and label null for readFields to fill.
     */
    public TaggedEntry() { /* serialization */ }

    // reads the keyed fields of this message, unknown keys are handed to the base class
    @Override public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int key = buffer.getInt();
            int position = buffer.position();
            switch (key) {
                case -1814710956:
                    flagged = Serializer.readBoolean(buffer);
                    break;
                case 3512060:
                    label = Serializer.readString(buffer);
                    break;
                default:
                    readUnknownField(buffer, length, key, level);
                    break;
            }
            finishField(buffer, position, length, key);
        }
        return level + 1;
    }

    // writes the keyed fields of this message, null fields are left out
    @Override public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        int countPosition = beginFields(buffer);
        // The flag is always written, so the count starts at 1, and a non-null label makes it 2.
        byte fieldCount = 1;
        int start = beginField(buffer, -1814710956);
        Serializer.writeBoolean(flagged, buffer);
        endField(buffer, start);
        if (label != null) {
            fieldCount = 2;
            int labelStart = beginField(buffer, 3512060);
            Serializer.writeString(label, buffer);
            endField(buffer, labelStart);
        }
        endFields(buffer, fieldCount, countPosition, level);
        return level + 1;
    }
}
