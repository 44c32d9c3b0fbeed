/*
 * Timer job that applies one batch reply: it loads the lists into the owner's PairManager,
 * forwards the details to the owner's listener if one is set, then reschedules the owner.
 */
package app.login;

import app.change.PendingList;
import group.GroupDetails;

final class RefreshTask implements Runnable {
    
    final PeriodicLoginRefresher owner;
    private final PendingList[] relations;
    private final GroupDetails callback;

    RefreshTask(PeriodicLoginRefresher owner, PendingList[] relations, GroupDetails callback) {
        this.owner = owner;
        this.relations = relations;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.owner.relationStore.loadLists(this.relations);
        if (this.owner.listener != null) {
            this.owner.listener.onMessage(this.callback);
        }

        // This delay is far longer than the 30000 delay used to retry after errors.
        this.owner.timer.submitAfter(17280000L, this.owner);
    }
    
}
