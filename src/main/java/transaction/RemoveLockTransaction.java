/*
 * Removes a folder's entry from the session's clearance list unless the folder's storage still
 * matches the given power key. The folder is kept as its key pair lockTarget, which a
 * NoLockRequirement stage names without locking, and is resolved again through the meta provider
 * inside applyTransition; if resolving fails the entry is removed anyway. Retry is off, and
 * lockTarget and lockType round-trip through optional tagged fields.
 */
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

public final class RemoveLockTransaction extends Transaction {

    private KeyPair lockTarget;

    private SymmetricKey lockType;

    public RemoveLockTransaction(EncryptedFolder folder, SymmetricKey lockType) {
        // The session, the session element's user and its slot (byte) 10 entry are passed to the
        // base constructor; applyTransition expects entry 0 to be a ClearanceList.
        super(folder.getSession(), folder.getSession().getSessionElement().getUser(), folder.getSession().getSessionElement().getSlots().getSlot((byte) 10));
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
        list.add(new NoLockRequirement(this, lockTarget.getOwner(), lockTarget.getElement()));
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        ClearanceList clearanceList = (ClearanceList) lockSet.getEntries()[0];
        try {
            EncryptedFolder folder = (EncryptedFolder) clearanceList.getSession().getMetaProvider().resolve(lockTarget);
            // A match aborts silently and keeps the entry.
            if (folder.getStorageStrict().matchesPowerKey(lockType)) {
                throw new SilentAbortException();
            }
            clearanceList.remove(lockTarget.getElement());
        } catch (ElementException e) {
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
            int size = Serializer.readFieldSize(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            // Ids 903501468 and 1909340933 select lockTarget and lockType; other fields go to
            // addExtraField, and readExtraField runs after every field.
            switch (fieldId) {
                case 903501468:
                    lockTarget = KeyPair.read(buffer);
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
        byte count = 0;
        // The field count is unknown until the optional fields are written, so its slot is
        // reserved here and filled by writeFieldGroup; with only lockType set, count is 1.
        int countPosition = writeLengthPlaceholder(buffer);
        // Each field is written only when non-null. A reader leaves an absent field null.
        if (lockTarget != null) {
            count++;
            int start = writeHeaderPlaceholder(buffer, 903501468);
            lockTarget.write(buffer);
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
