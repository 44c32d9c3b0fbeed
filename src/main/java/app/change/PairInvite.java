/*
 * A NodeLink message with the status WANTS that adds two optional keys, an origin and a target. It
 * serializes them as its own field group after the parent's fields. readFields and writeFields use
 * the same field ids, and a key that is null is left out of the group.
 */
package app.change;

import app.access.ElementKey;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

/** Relation update with the state {@link PairStatus#WANTS}. */
public final class PairInvite extends NodeLink {

    private ElementKey target;
    private ElementKey origin;

    public PairInvite(ElementKey intermediate, ElementKey first, ElementKey result, String descr,
            ElementKey start) {
        // The start key is also used as the target.
        this(intermediate, first, result, descr, start, start);
    }

    public PairInvite(ElementKey intermediate, ElementKey first, ElementKey result, String descr,
            ElementKey start, ElementKey topNode) {
        // The parent gets first, start, result and descr in that order; intermediate becomes the
        // origin and topNode becomes the target.
        super(first, start, result, descr, PairStatus.WANTS);
        this.target = topNode;
        this.origin = intermediate;
    }

    public final boolean hasNoOrigin() {
        // True when the object was built with a null intermediate, or when it was read from a
        // buffer that had no origin field.
        return origin == null;
    }

    public final ElementKey getTarget() {
        return target;
    }

    @Override
    public final short getTypeId() {
        return 318;
    }

    /**
     * Both keys stay null until readFields fills them.
     */
    public PairInvite() {}

    @Override
    public final int readFields(ByteBuffer buffer) {
        // The parent reads its fields first and returns its nesting level; this class reads one
        // group after that and reports a level one higher.
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            // Each field starts with a length and an id. The position right after the id, together
            // with the length, is passed to readExtraField once the field has been handled.
            int length = Serializer.readLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
                case -248987089:
                    origin = ElementKey.read(buffer);
                    break;
                case 1845173550:
                    target = ElementKey.read(buffer);
                    break;
                default:
                    // Ids other than the two known ones are handed to addExtraField with their
                    // length and the level.
                    addExtraField(buffer, length, fieldId, level);
                    break;
            }
            readExtraField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        int count = 0;
        // A length placeholder comes first, and its position later goes to writeFieldGroup. Each
        // key writes a header placeholder, and patchLength fixes the length once the key has been
        // written. With both keys set, count is 2; with only the target set, count is 1.
        int start = writeLengthPlaceholder(buffer);
        if (origin != null) {
            count = 1;
            int fieldStart = writeHeaderPlaceholder(buffer, -248987089);
            origin.write(buffer);
            patchLength(buffer, fieldStart);
        }
        if (this.target != null) {
            count++;
            int fieldStart = writeHeaderPlaceholder(buffer, 1845173550);
            this.target.write(buffer);
            patchLength(buffer, fieldStart);
        }
        writeFieldGroup(buffer, (byte) count, start, level);
        return level + 1;
    }
}
