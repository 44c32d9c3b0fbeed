/*
 * Stores one key in a group room's clearance list: applyTransition puts target mapped to lockType
 * into the list, which the lock set holds as entry 0. The constructor takes the session, user and
 * slot (byte) 10 entry from the room, and the no-argument constructor plus readFields rebuilds the
 * same state from two optional tagged fields.
 */
package transaction;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.queue.Transaction;
import app.security.SymmetricKey;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import security.clearance.ClearanceList;

import java.nio.ByteBuffer;

public final class GrantRightsTransaction extends Transaction {

    private ElementKey target;

    private SymmetricKey lockType;

    public GrantRightsTransaction(GroupRoom room, ElementKey target, SymmetricKey lockType) {
        super(room.getSession(), room.getUser(), room.getSlots().getSlot((byte) 10));
        this.target = target;
        this.lockType = lockType;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) {
        ((ClearanceList) lockSet.getEntries()[0]).put(target, lockType);
    }

    @Override
    public final short getTypeId() {
        return 195;
    }

    /**
     * This constructor leaves target and lockType null until readFields reads them.
     */
    public GrantRightsTransaction() {
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int size = Serializer.readFieldSize(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
                // Known field ids are read into their fields; any other id goes to addExtraField,
                // and readExtraField then runs for every field with the body's start position.
                case -880905839:
                    target = ElementKey.read(buffer);
                    break;
                case 1909340933:
                    lockType = SymmetricKey.deserialize(buffer);
                    break;
                default:
                    addExtraField(buffer, size, fieldId, level);
                    break;
            }
            readExtraField(buffer, position, size, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        // The count is only known after the optional fields are written, so a placeholder is
        // reserved first and writeFieldGroup fills it at countPosition; with both fields set,
        // count is 2.
        byte count = 0;
        int countPosition = writeLengthPlaceholder(buffer);
        // Each field is written only when non-null. A reader leaves an absent field null.
        if (target != null) {
            count++;
            // writeHeaderPlaceholder writes the id and reserves the length, which patchLength sets
            // once the body is written.
            int start = writeHeaderPlaceholder(buffer, -880905839);
            target.write(buffer);
            patchLength(buffer, start);
        }
        if (lockType != null) {
            count++;
            int start = writeHeaderPlaceholder(buffer, 1909340933);
            lockType.writeTo(buffer);
            patchLength(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
