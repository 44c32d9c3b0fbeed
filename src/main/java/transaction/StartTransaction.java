/*
 * Creates a group room's clearance list once: if the room already has slot (byte) 10 the
 * transition aborts silently, otherwise a new ClearanceList is built, its owner registered as a
 * room slot and the list added to the lock set. GrantRightsTransaction and CompositeTransaction
 * look up slot (byte) 10 later.
 */
package transaction;

import app.codec2.Serializer;
import app.fault.SilentAbortException;
import app.queue.Transaction;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import security.clearance.ClearanceList;

import java.nio.ByteBuffer;

public final class StartTransaction extends Transaction {

    public StartTransaction(GroupRoom room) {
        super(room);
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        GroupRoom room = (GroupRoom) lockSet.getEntries()[0];
        // The slot check makes a repeated start a silent no-op instead of creating a second list.
        if (room.getSlots().hasSlot((byte) 10)) {
            throw new SilentAbortException();
        } else {
            ClearanceList clearanceList = new ClearanceList(room);
            room.getSlots().registerSlot(clearanceList.getOwner());
            lockSet.addElement(clearanceList);
        }
    }

    @Override
    public final short getTypeId() {
        return 193;
    }

    public StartTransaction() {
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int typeId = Serializer.readTypeId(buffer);
            int length = buffer.getInt();
            int position = buffer.position();
            addExtraField(buffer, typeId, length, level);
            readExtraField(buffer, position, typeId, length);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
        return level + 1;
    }
}
