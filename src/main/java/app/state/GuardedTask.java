/*
 * Link transaction for a batch job that aborts when setCallback sees an element of the job's owner
 * whose current content is not among the job's plain items. setCallback only records that case in
 * blocked. applyTransition then throws AbortException before the parent transition runs.
 */
package app.state;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.FileNode;
import app.entity2.VersionedEntry;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.transaction.LockSet;
import app.transaction3.LinkTransaction;
import errors.ElementException;

final class GuardedTask extends LinkTransaction {

    final BatchJob owner;
    private boolean blocked = false;

    GuardedTask(BatchJob owner, FileNode node, ElementKey[] targets) throws ElementException {
        super(node, targets, null);
        this.owner = owner;
    }

    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

    @Override
    protected final void setCallback(Element element) {
        // A single mismatching element is enough to block. The flag is never reset afterward.
        if (element.getOwner().equals(owner.node.getOwner()) && !owner.plainItems.contains(((VersionedEntry) element).getCurrentRef().getContent())) {
            blocked = true;
        }
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws ElementException, FacadeBaseException {
        if (blocked) {
            throw new AbortException();
        }
        super.applyTransition(lockSet);
    }
}
