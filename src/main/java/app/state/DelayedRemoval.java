/*
 * Removes the owner's sort key from EventRouter.lock under that set's monitor, so a later
 * DeferredCheck for the same owner can build a new job.
 */
package app.state;

import app.entity2.VersionedEntry;

final class DelayedRemoval implements Runnable {

    final DelayedBatchJob parent;
    private final VersionedEntry node;

    DelayedRemoval(DelayedBatchJob parent, VersionedEntry node) {
        this.parent = parent;
        this.node = node;
    }

    @Override
    public final void run() {
        synchronized (this.parent.parent.owner.lock) {
            this.parent.parent.owner.lock.remove(this.node.getOwner().toSortKey());
        }
    }
}
