/*
 * Per-entry stage of a TrashTransaction. It records in changed whether the entry's trashed flag
 * differs from the transaction's direction, and needsUpdate reports that flag. When it visits the
 * folder, it merges folder results into the transaction's resultStep if sameParent is false. It
 * also checks that the folder accepts the child list, recounting once before giving up.
 */
package app.transaction3;

import app.access.ElementKey;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.VersionedEntry;
import app.entity.Element;
import errors.ElementException;
import app.journal.JournaledChildren;
import app.journal.SortedChangeIndex;
import app.policy.ChildListMerger;
import app.policy.HighPrioritySelector;
import app.lock.rule.LockState;
import app.conflict.ItemRejectedException;
import app.conflict.ItemConflictException;

import java.util.Collection;

/**
 * Handles a single entry of a trash or restore transaction.
 */
final class TrashItemHandler extends HighPrioritySelector {

    final TrashTransaction transaction;

    private boolean changed;

    TrashItemHandler(final TrashTransaction wF, final ElementKey n, boolean t) {

        super(n, t);
        this.transaction = wF;
    }



    /**
     * Records whether the folder changes first. With a foreign parent, the folder results are merged into resultStep.
     */
    public final Collection<ElementKey> collectNodes(final EncryptedFolder refereeFolder, final JournaledChildren childList) 
    
            throws ItemRejectedException, ItemConflictException {

        updateChanged(refereeFolder);

        if (!this.transaction.sameParent) {

            this.transaction.resultStep = ChildListMerger.mergeResults(this.transaction.resultStep, refereeFolder);

        }

        // On rejection the child list is recounted and checked once more; a failing recount counts
        // as rejected.
        if (!refereeFolder.accepts(childList)) {

            boolean ok;

            try {

                childList.recountChildren(childList.getSessionContext());

                ok = refereeFolder.accepts(childList);

            } catch (ElementException c) {
                ok = false;
            }

            if (!ok) {

                // A rejection while trashing raises ItemRejectedException for the folder owner,
                // while restoring it raises an unchecked error.
                if (this.transaction.trashing) {

                    throw new ItemRejectedException(refereeFolder.getOwner());

                } else {
                    throw new RuntimeException(refereeFolder.toString());
                }
            }
        }
        return super.collectNodes(refereeFolder, childList);
    }



    @Override
    public final void onEvent(final VersionedEntry refereeEntry)
            throws ItemConflictException {

        updateChanged(refereeEntry);
        super.onEvent(refereeEntry);
    }






    private void updateChanged(final BaseEntry refereeEntry) {

        // XOR is true exactly when the entry is not yet in the target state. For example, an
        // untrashed entry while trashing gives true, and an already trashed entry while trashing
        // gives false.
        this.changed = refereeEntry.isTrashed() ^ this.transaction.trashing;
        assert refereeEntry.getParentKey().equals(this.transaction.folderKey.getElement()) : 
            "Transaction-Folder: " + this.transaction.folderKey
            + "; Childs-Parent: " + refereeEntry.getParentKey() + "; Child: " + refereeEntry.getOwner();
    }



    public final boolean needsUpdate() {

        return this.changed;
    }



    /**
     * SortedChangeIndex elements are not locked; every other element is a target.
     */
    public final LockState lockState(final Element refereeElement) {

        return (refereeElement instanceof SortedChangeIndex) ? LockState.NONE : 
            LockState.TARGET;
    }
}
