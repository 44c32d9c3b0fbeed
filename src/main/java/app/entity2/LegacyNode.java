/*
 * A deprecated EncryptedFolder subtype with type id 29 that defines no fields of its own. Reading
 * keeps each field after the parent's data as an extra field, and writing emits empty field
 * groups.
 */
package app.entity2;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

/**
 * This class overrides the <code>shouldCache</code> method to make sure that
 * no caching is done for it.
 */
@Deprecated
public final class LegacyNode extends EncryptedFolder {

    /**
     * Do not cache the data for this entry.
     */
    @Override
    public final boolean shouldCache() {
        return false;
    }

    @Override
    public final short getTypeId() {
        return 29;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        // The switch has only a default branch, so every field id goes to addExtraField; a field
        // count of 3 yields three extra fields.
        int base = super.readFields(data); byte fieldCount = data.get(); for (int index = 0; index < fieldCount; index++) {int length = Serializer.readLength(data);int fieldId = data.getInt();int start = data.position();switch (fieldId) {
    default: {
        this.addExtraField(data, length, fieldId, base);
    }
}this.readExtraField(data, start, length, fieldId);}return base + 1 + 0;
    }

    @Override
    public final int computeLength(ByteBuffer extra, ByteBuffer data) {
        // Both placeholders are closed with a count of zero, so the parent's output is followed by
        // empty groups.
        int base = super.computeLength(extra, data); int extraLengthPos = writeLengthPlaceholder(extra);int dataLengthPos = writeLengthPlaceholder(data); writeFieldGroup(extra, (byte) 0, extraLengthPos, base);writeDataFieldGroup(data, (byte) 0, dataLengthPos, base);

        return base + 1 + 0;
    }
}
