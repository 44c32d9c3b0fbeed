/*
 * Calls applyState on a group element with its storage password and its business-group flag. The
 * group element given to the constructor is read back as entry 0 of the lock set, and the
 * transaction carries no fields of its own.
 */
package transaction;

import app.codec2.Serializer;
import errors.ConnectionError;
import app.group.GroupElement;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class ApplyChangesTransaction extends Transaction {

    public ApplyChangesTransaction(GroupElement groupElement) {
        super(groupElement);
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws ConnectionError {
        // A ConnectionError from applyState is declared and propagates unchanged.
        GroupElement groupElement = (GroupElement) lockSet.getEntries()[0];
        // The storage password is passed on to the secret rotation only for business groups.
        groupElement.applyState(groupElement.getStorageStrict().getPassword(), groupElement.isBusinessGroup());
    }

    @Override
    public final short getTypeId() {
        return 223;
    }

    /**
     * Used when rebuilding from a buffer; with no fields of its own, readFields only consumes the
     * generic group.
     */
    public ApplyChangesTransaction() {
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
