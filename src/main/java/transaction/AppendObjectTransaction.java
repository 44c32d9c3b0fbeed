/*
 * Adds a folder's owner to a secure element's user list under the access-rights privilege, then
 * records a change set for the folder when countMatching finds matches. The lock set holds the
 * secure element first and the encrypted folder second, and the read and write methods handle only
 * the generic field group, with no fields of its own.
 */
package transaction;

import app.access.ElementKey;
import app.access.Privilege;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.SecureElement;
import errors.ElementException;
import app.fault.SilentAbortException;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class AppendObjectTransaction extends Transaction {

    private TargetFinder lockStep;

    @Override
    protected final void addStages(ArrayList<TargetFinder> list) {
        super.addStages(list);
        // lockStep is appended after the inherited stages, so it comes last in the list.
        list.add(lockStep);
    }

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        // The same single privilege is required whatever the entries are.
        return new Privilege[]{Privilege.MANAGE_ACCESS_RIGHTS};
    }

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    public final String getName() {
        return Messages.translate("Transaction.121");
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws ElementException, SilentAbortException {
        SecureElement secureElement = (SecureElement) lockSet.getEntries()[0];
        EncryptedFolder folder = (EncryptedFolder) lockSet.getEntries()[1];
        // A root folder aborts the whole transition silently, before any user list is changed.
        if (folder.isRootElement()) {
            throw new SilentAbortException();
        } else {
            // The users are edited on a copy and written back with setUserElements, and the
            // contains check keeps the owner from being listed twice.
            ArrayList<ElementKey> users = secureElement.copyUserElements();
            if (!users.contains(folder.getOwner())) {
                users.add(folder.getOwner());
            }
            secureElement.setUserElements(users);
            folder.markAccessed();
            // The folder's lock target joins the lock set before countMatching runs over it.
            lockSet.addElement(folder.getLockTarget());
            // A change set keyed only by FIRST_KEY is recorded when countMatching finds at least
            // one match.
            if (folder.countMatching(false, lockSet) > 0) {
                ArrayList<ElementKey> keys = new ArrayList<>(1);
                keys.add(ElementKey.FIRST_KEY);
                recordChangeSet(folder, keys, lockSet);
            }
        }
    }

    @Override
    public final short getTypeId() {
        return 121;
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
