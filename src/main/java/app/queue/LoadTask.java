/*
 * Runnable that looks up the transactions still stored for one item, wraps each with the session
 * context as a PendingAcquire in the owner's pendingCommits list, then drains the owner's
 * listeners.
 */
package app.queue;

import app.access.ElementKey;
import app.entity.SessionContext;
import java.util.Collection;
import java.util.LinkedList;

final class LoadTask implements Runnable {
    final MetaExecutor owner;
    private final ElementKey itemId;
    private final SessionContext progress;
    LoadTask(MetaExecutor owner, ElementKey itemId, SessionContext progress) {
        this.owner = owner;
        this.itemId = itemId;
        this.progress = progress;
    }
    @Override
    public final void run() {
            try {
                Collection<Transaction> pending = owner.store.findPending(itemId);
                if (!pending.isEmpty()) {
                    // The list is created lazily, only once there is something to add.
                    if (owner.pendingCommits == null) {
                        owner.pendingCommits = new LinkedList<PendingAcquire>();
                    }
                    for (Transaction comp : pending) {
                        owner.pendingCommits.add(new PendingAcquire(progress, comp));
                    }
                }
                owner.drainListeners();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
    }
}
