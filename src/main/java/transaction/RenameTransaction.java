/*
 * Sets a group room's index id to a stored name. The room passed to the constructor is read back
 * as entry 0 of the lock set, and name round-trips through one optional tagged field.
 */
package transaction;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;
import clearance2.GroupRoom;

import java.nio.ByteBuffer;

public final class RenameTransaction extends Transaction {

    private String name;

    public RenameTransaction(GroupRoom room, String name) {
        super(room);
        this.name = name;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) {
        GroupRoom room = (GroupRoom) lockSet.getEntries()[0];
        // A name left null by a missing field is passed to setIndexId as null.
        room.setIndexId(name);
    }

    @Override
    public final short getTypeId() {
        return 244;
    }

    /**
     * This constructor leaves name null until readFields reads it.
     */
    public RenameTransaction() {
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
                // Field id 3373707 holds name; other ids go to addExtraField, and readExtraField
                // runs after each field either way.
                case 3373707:
                    name = Serializer.readString(buffer);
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
        byte count = 0;
        int countPosition = writeLengthPlaceholder(buffer);
        // name is written only when non-null. A reader leaves it null when the field is absent.
        if (name != null) {
            // count is 1 when name is written and stays 0 otherwise, and writeFieldGroup stores it
            // at countPosition.
            count = 1;
            int start = writeHeaderPlaceholder(buffer, 3373707);
            Serializer.writeString(name, buffer);
            patchLength(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
