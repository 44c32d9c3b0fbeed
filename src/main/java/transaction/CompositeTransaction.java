/*
 * Re-keys a folder across friend categories: categories whose owner is in lockedNodes drop their
 * pending entry for the folder, and the rest share a fresh private key whose public half becomes
 * the folder's signing key. The stages prepareStep, relayStep and a ParentDependencyCollector
 * choose what is locked. applyTransition locks the folder's dependencies before and after the
 * relay step and turns WrappedCacheException into FacadeBaseException.
 */
package transaction;

import app.access.ElementKey;
import app.access.Privilege;
import app.codec2.Serializer;
import app.crypto.KeyPair;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.NodeHandler;
import errors.ElementException;
import errors.WrappedCacheException;
import app.fault.FacadeBaseException;
import app.lock.rule.TargetFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.policy.RecursiveAcquirer;
import app.resources.Messages;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import security.clearance.ClearanceList;
import security.clearance.FriendCategory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CompositeTransaction extends AbstractTransaction {

    private static final Logger log = LoggerFactory.getLogger(CompositeTransaction.class);

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        return new Privilege[]{Privilege.MANAGE_ACCESS_RIGHTS};
    }

    @Override
    protected final void addStages(ArrayList<TargetFinder> list) {
        super.addStages(list);
        list.add(prepareStep);
        list.add(relayStep);
        // The collector gets this transaction so it can read the package-private fields
        // lockedNode, room and includeChildren.
        list.add(new ParentDependencyCollector(this));
    }

    @Override
    public final String getName() {
        return Messages.translate("Transaction.123");
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws ElementException, FacadeBaseException {
        Element[] entries = lockSet.getEntries();
        EncryptedFolder folder = (EncryptedFolder) entries[0];
        try {
            lockSet.addElement(folder.getLockTarget());
            // Dependencies are locked before any category or key is changed.
            ResolveDependencies.acquireLocks(folder, lockSet);
            List<ElementKey> lockedKeys = lockedNodes;
            List<FriendCategory> remaining = new ArrayList<>();
            for (Element entry : entries) {
                if (entry instanceof FriendCategory) {
                    FriendCategory category = (FriendCategory) entry;
                    // Example: with category A owned by a key in lockedNodes and category B owned
                    // by another key, A drops its pending entry for the folder and only B stays in
                    // remaining.
                    if (lockedKeys.contains(category.getOwner())) {
                        category.removePending(folder);
                    } else {
                        remaining.add(category);
                    }
                }
            }
            // With no category left the folder keeps no signing key; otherwise one new key pair is
            // shared by all remaining categories, each storing the private key under the folder
            // owner.
            if (remaining.isEmpty()) {
                folder.getStorageStrict().clearSigningKey();
            } else {
                KeyPair keyPair = new KeyPair();
                folder.getStorageStrict().setSigningKey(keyPair.publicKey);
                for (FriendCategory category : remaining) {
                    category.keyFor(folder.getOwner()).setKey(keyPair.privateKey);
                }
            }
            // includeChildren also detaches the folder from its user's node handler and clears its
            // password; for an admin user the folder owner is removed from the clearance list in
            // slot (byte) 10 of a cloned room.
            if (includeChildren) {
                ((NodeHandler) lockSet.addElement(new app.access.KeyPair(folder.getUser()))).detachNode(folder.getOwner());
                folder.getStorageStrict().setPassword(null);
                if (folder.getUser().isAdmin()) {
                    GroupRoom clonedRoom = room.cloneRoom();
                    ((ClearanceList) lockSet.addElement(new app.access.KeyPair(clonedRoom.getUser(), clonedRoom.getSlots().getSlot((byte) 10)))).remove(folder.getOwner());
                }
            }
            // The relay step runs after all local changes, and acquireLocks is called again once
            // it returns.
            relayStep.applyWithSequence(folder, lockSet);
            ResolveDependencies.acquireLocks(folder, lockSet);
        } catch (WrappedCacheException e) {
            log.error("doExecute", e);
            throw new FacadeBaseException(e);
        }
    }

    @Override
    public final short getTypeId() {
        return 123;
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

    private RecursiveAcquirer relayStep;

    private ResolveDependencies prepareStep;

    /**
     * lockedNode, includeChildren and room are package-private because ParentDependencyCollector
     * reads them.
     */
    ElementKey lockedNode;

    private ArrayList<ElementKey> lockedNodes;

    boolean includeChildren;

    GroupRoom room;
}
