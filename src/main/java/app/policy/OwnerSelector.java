/*
 * Finds the recycle bin linked to a file node, and that bin's pending node, as lock targets, and
 * can create the bin when none is linked. With the flag set, findTargets returns the element's
 * user. Otherwise, a call made while owner is unset reads the node's staged link into owner. A
 * later call on that owner's bin yields its pending node if the bin is a business group.
 * resolveOwner then either creates and links a new bin or fetches the existing one.
 */
package app.policy;

import app.access.KeyPair;

import app.conflict.ItemConflictException;

import app.entity.Element;

import app.access.ElementKey;

import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.entity2.RecycleBin;

import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import app.transaction.LockSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import lombok.SneakyThrows;
import errors.ElementException;

public final class OwnerSelector extends TargetFinder {
    private ElementKey pending;
    private ElementKey owner;

    @Override
    public final Collection<ElementKey> findTargets(final Element element, final boolean b) {
        Set<ElementKey> result = null;
        if (b) {
            result = Collections.singleton(element.getUser());
        }
        else if (this.owner == null) {
            // If the node has no staged link, owner stays null and nothing is returned, so the
            // next call reads the link again.
            this.owner = ((FileNode)element).getStagedLink();
            if (this.owner != null) {
                result = Collections.singleton(this.owner);
            }
        }
        else if (element.getOwner().equals(this.owner)) {
            final RecycleBin recycleBin2 = (RecycleBin)element;
            if (recycleBin2.isBusinessGroup()) {
                result = Collections.singleton((this.pending = recycleBin2.getPendingNode()));
            }
        }
        return result;
    }

    @Override
    public final LockState lockState(final Element element) {
        boolean b = false;
        // Example: a type-G key with a staged link gets NONE and one without gets TARGET; type
        // codes 27 and 46 are locked as targets no matter what the element holds.
        if (element.getOwner().isTypeG()) {
            b = !((FileNode)element).hasStagedLink();
        }
        else if (element.getOwner().getTypeCode() == (byte)27 || element.getOwner().getTypeCode() == (byte)46) {
            b = true;
        }
        return b ? LockState.TARGET : LockState.NONE;
    }

    // Without a known owner a new recycle bin is created for the folder; otherwise the existing one is looked up.
    @SneakyThrows(ElementException.class)
    public final RecycleBin resolveOwner(final ElementKey elementKey, final LockSet set) {
        RecycleBin recycleBin2;
        if (this.owner == null) {
            try {
                // The new bin is added to the lock set before its key is stored as the folder's
                // staged link; an ItemConflictException is rethrown wrapped in a RuntimeException.
                final EncryptedFolder encryptedFolder = (EncryptedFolder)set.getMeta(new KeyPair(elementKey));
                final RecycleBin recycleBin = new RecycleBin(set, encryptedFolder);
                set.addElement(recycleBin);
                encryptedFolder.setStagedLink(recycleBin.getOwner());
                recycleBin2 = recycleBin;
            }
            catch (ItemConflictException reason) {
                throw new RuntimeException(reason);
            }
        }
        else {
            // The existing bin is looked up by the given key paired with owner.
            recycleBin2 = (RecycleBin)set.getMeta(new KeyPair(elementKey, this.owner));
        }
        return recycleBin2;
    }
}
