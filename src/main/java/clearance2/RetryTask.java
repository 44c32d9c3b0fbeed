/*
 * Runnable that asks the listener's room to schedule the lookup again for the stored member,
 * submitted with a delay by SyncListener.
 */
package clearance2;

import app.access.ElementKey;

final class RetryTask implements Runnable {
    
    final SyncListener parent;

    private final ElementKey memberId;
    
    RetryTask(final SyncListener parent_, final ElementKey memberId_) {
        this.parent = parent_;
        this.memberId = memberId_;
    }

    @Override
    public final void run() {
        parent.room.scheduleInviteRetry(memberId);
    }
}
