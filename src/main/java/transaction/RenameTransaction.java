package transaction;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;
import clearance2.GroupRoom;

import java.nio.ByteBuffer;

/**
 * Sets the room's label to the given name.
 */
public final class RenameTransaction extends Transaction {

    private String name;

    public RenameTransaction(GroupRoom room, String name) {
        super(room);
        // The name is stored as given; nothing here checks it for null or empty.
        this.name = name;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) {
        // The locked entry is the room itself.
        GroupRoom room = (GroupRoom) lockSet.getEntries()[0];
        room.setIndexId(name);
    }

    @Override
    public final short getTypeId() {
        return 244;
    }

    /**
     * This constructor leaves name null until it is set elsewhere.
     */
    public RenameTransaction() {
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
