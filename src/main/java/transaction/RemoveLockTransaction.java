package transaction;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity2.EncryptedFolder;
import errors.ElementException;
import app.fault.SilentAbortException;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.security.SymmetricKey;
import app.transaction.LockSet;
import security.clearance.ClearanceList;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Removes a folder's entry from the session element's clearance list.
 */
public final class RemoveLockTransaction extends Transaction {

    private KeyPair lockTarget;

    private SymmetricKey lockType;

    public RemoveLockTransaction(EncryptedFolder folder, SymmetricKey lockType) {
        // Targets slot 10 of the session element. applyTransition casts that entry to
        // ClearanceList.
        super(folder.getSession(), folder.getSession().getSessionElement().getUser(), folder.getSession().getSessionElement().getSlots().getSlot((byte) 10));
        // Keeps the key cache reference, not the folder itself, so the folder is resolved again
        // when applied.
        lockTarget = folder.getKeyCache();
        this.lockType = lockType;
    }

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    protected final void addStages(ArrayList<TargetFinder> list) {
        super.addStages(list);
        // The referenced folder is added as a target whose lock state is always NONE.
        list.add(new NoLockRequirement(this, lockTarget.getOwner(), lockTarget.getElement()));
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        ClearanceList clearanceList = (ClearanceList) lockSet.getEntries()[0];
        try {
            EncryptedFolder folder = (EncryptedFolder) clearanceList.getSession().getMetaProvider().resolve(lockTarget);
            // If lockType is the folder's power key, this aborts silently and keeps the entry.
            if (folder.getStorageStrict().matchesPowerKey(lockType)) {
                throw new SilentAbortException();
            }
            clearanceList.remove(lockTarget.getElement());
        } catch (ElementException e) {
            // A folder that cannot be resolved still has its entry removed.
            clearanceList.remove(lockTarget.getElement());
        }
    }

    @Override
    public final short getTypeId() {
        return 194;
    }

    public RemoveLockTransaction() {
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
