/*
 * Registers an encrypted folder as pending in friend categories, creating a signing key pair when
 * the folder has none. The lock set holds the folder first and the categories after it; the
 * private key kept in lockHandle is handed to each category with a short time stamp, and a change
 * set is recorded when countMatching finds matches on the folder's lock target.
 */
package transaction;

import app.access.ElementKey;
import app.access.Privilege;
import app.codec2.Serializer;
import app.crypto.KeyPair;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import errors.ElementException;
import app.fault.FacadeBaseException;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;
import security.clearance.FriendCategory;
import sys.Time;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

public final class LockAndRegisterTransaction extends Transaction {

    private TargetFinder lockStep;

    private PrivateKey lockHandle;

    private ElementException failure;

    private TargetFinder unlockStep;

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        return new Privilege[]{Privilege.MANAGE_ACCESS_RIGHTS};
    }

    @Override
    protected final void addStages(ArrayList<TargetFinder> list) {
        super.addStages(list);
        list.add(lockStep);
        // lockStep and unlockStep are appended in that order after the inherited stages.
        list.add(unlockStep);
    }

    @Override
    public final String getName() {
        return Messages.translate("Transaction.110");
    }

    /**
     * Applies the transaction to the locked entries.
     *
     * @param lockSet the locked entries
     */
    @Override
    protected final void applyTransition(LockSet lockSet) throws ElementException, FacadeBaseException {
        Element[] entries = lockSet.getEntries();
        EncryptedFolder folder = (EncryptedFolder) entries[0];
        // Every entry after the first is cast to FriendCategory, so the lock set must contain
        // nothing else.
        ArrayList<FriendCategory> categories = new ArrayList<>(entries.length - 1);
        for (int i = 1; i < entries.length; i++) {
            categories.add((FriendCategory) entries[i]);
        }
        // An existing signing key is discarded when this transaction holds no private key; a
        // recorded failure is rethrown first instead.
        if (lockHandle == null && folder.getStorageStrict().hasSigningKey()) {
            if (failure != null) {
                throw new FacadeBaseException(failure);
            }
            folder.getStorageStrict().clearSigningKey();
        }
        if (!folder.getStorageStrict().hasSigningKey()) {
            // The folder must be readable before a new key is made; activateIfNeeded is tried once
            // and a still unreadable folder aborts with FacadeBaseException.
            if (!folder.isReadable()) {
                folder.activateIfNeeded();
                if (!folder.isReadable()) {
                    throw new FacadeBaseException("Could not activate " + folder + ". Should not happen. :)");
                }
            }
            KeyPair keyPair = new KeyPair();
            lockHandle = keyPair.privateKey;
            folder.getStorageStrict().setSigningKey(keyPair.publicKey);
        }
        // The stamp is the low 16 bits of the time: 0x100020003 becomes 0x00020003 as an int and 3
        // as a short.
        short stamp = (short) (int) Time.nanoTime();
        for (FriendCategory category : categories) {
            category.addPending(folder, lockHandle, stamp);
        }
        lockSet.addElement(folder.getLockTarget());
        // The change set's keys come from the first category's references only.
        if (folder.countMatching(false, lockSet) > 0) {
            HashSet<ElementKey> tags = new HashSet<>();
            categories.get(0).collectRefs(tags);
            recordChangeSet(folder, tags, lockSet);
        }
    }

    @Override
    public final short getTypeId() {
        return 110;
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
