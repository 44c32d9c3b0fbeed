/*
 * Removes a folder's owner from a secure element's user list and disables access on the folder's
 * storage, holding locks on the folder's dependencies before and after the lockStep relay. Entries
 * arrive as secure element, then folder. isSettled gates both the added stages and the locking and
 * relay, so a subclass returning false only edits the user list and storage.
 */
package transaction;

import app.access.ElementKey;
import app.access.Privilege;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.SecureElement;
import errors.ElementException;
import errors.WrappedCacheException;
import app.fault.FacadeBaseException;
import app.lock.rule.TargetFinder;
import app.policy.RecursiveAcquirer;
import app.resources.Messages;
import app.transaction.LockSet;
import app.melvenex.LinkedMelveNex;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ReleaseTransaction extends AbstractTransaction {

    @Override
    protected Privilege[] toLevels(Element[] entries) {
        return new Privilege[]{Privilege.MANAGE_ACCESS_RIGHTS};
    }

    protected boolean isSettled() {
        return true;
    }

    @Override
    public void addStages(ArrayList<TargetFinder> list) {
        super.addStages(list);
        // Only when settled are unlockStep and lockStep added, in that order.
        if (isSettled()) {
            list.add(unlockStep);
            list.add(lockStep);
        }
    }

    @Override
    public final String getName() {
        return Messages.translate("Transaction.122");
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws ElementException, FacadeBaseException {
        Element[] entries = lockSet.getEntries();
        SecureElement secureElement = (SecureElement) entries[0];
        EncryptedFolder folder = (EncryptedFolder) entries[1];
        try {
            // The lock target joins the lock set even when isSettled is false.
            lockSet.addElement(folder.getLockTarget());
            if (isSettled()) {
                ResolveDependencies.acquireLocks(folder, lockSet);
            }
            // For example [a, owner, b, owner] becomes [a, b]: each remove call drops one match
            // and the loop ends when remove returns false.
            ArrayList<ElementKey> users = secureElement.copyUserElements();
            // Drop every occurrence of the folder's owner.
            while (users.remove(folder.getOwner())) {
            }
            // The folder's storage must be LinkedMelveNex because of the cast on the next line.
            secureElement.setUserElements(users);
            ((LinkedMelveNex) folder.getStorageStrict()).setAccessEnabled(false);
            // The relay and the second acquireLocks come after the user list and storage changes.
            if (isSettled()) {
                lockStep.applyWithSequence(folder, lockSet);
                ResolveDependencies.acquireLocks(folder, lockSet);
            }
        } catch (WrappedCacheException e) {
            // A lock failure from acquireLocks, wrapped as WrappedCacheException, leaves this
            // method as FacadeBaseException.
            throw new FacadeBaseException(e);
        }
    }

    @Override
    public short getTypeId() {
        return 122;
    }

    @Override
    public int readFields(ByteBuffer buffer) {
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
    public int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
        return level + 1;
    }

    private RecursiveAcquirer lockStep;

    private ResolveDependencies unlockStep;

    protected ElementKey node;
}
