/*
 * A message carrying an owner key and its list of pending relations, which PairManager.loadLists
 * applies list by list. Either field may be missing on the wire, and it is then null after
 * reading, so getPends can return null. Each relation is written and read as a complete message of
 * its own, so it keeps its own type id.
 */
package app.change;

import app.access.ElementKey;

import app.codec2.Serializer;

import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** The pending relations of one owner node. */
public class PendingList extends BaseMessage {

    private ElementKey owner;

    private ArrayList<PairRelation> pends;

    /**
     * Returns the list itself, not a copy; it is null when the pends field was absent.
     */
    public final ArrayList<PairRelation> getPends() {
        return pends;
    }

    @Override
    public String toString() {
        // A missing list is shown as 0 pends.
        return "Pending list for: " + owner + ", " + (pends == null ? 0 : pends.size()) + " pends";
    }

    @Override
    public final short getTypeId() {
        return 309;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
                case 106164915:
                    owner = ElementKey.read(buffer);
                    break;
                case 109407671: {
                    int count = Serializer.readSize(buffer);
                    // The initial capacity is capped by the bytes remaining and is never below
                    // zero; for example, a count of 1000 with 40 bytes left gives a capacity of
                    // 40, while the loop still runs 1000 times.
                    pends = new ArrayList<>(Math.max(0, Math.min(count, buffer.remaining())));
                    for (int j = 0; j < count; j++) {
                        // Each entry is deserialized as a full message and cast to PairRelation.
                        PairRelation pend = (PairRelation) BaseMessage.deserialize(buffer);
                        pends.add(pend);
                    }
                    break;
                }
                default:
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
        int start = writeLengthPlaceholder(buffer);
        if (owner != null) {
            // Starts from zero, so setting it to 1 counts the owner field.
            count = 1;
            int fieldStart = writeHeaderPlaceholder(buffer, 106164915);
            owner.write(buffer);
            patchLength(buffer, fieldStart);
        }
        if (pends != null) {
            count++;
            int fieldStart = writeHeaderPlaceholder(buffer, 109407671);
            int size = pends.size();
            Serializer.writeSize(size, buffer);
            for (PairRelation pend : pends) {
                // Each entry is written as a full message with toBytes, matching the
                // BaseMessage.deserialize call used when reading.
                pend.toBytes(buffer);
                size--;
            }
            // size counts down once per entry, so the assertion checks that the loop wrote as many
            // entries as size() reported.
            assert size == 0;
            patchLength(buffer, fieldStart);
        }
        writeFieldGroup(buffer, (byte) count, start, level);
        return level + 1;
    }
}
