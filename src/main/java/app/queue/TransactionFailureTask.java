/*
 * Runnable posted to the session's task executor when a transaction fails; it passes the
 * transaction and its wrapped failure to the chosen listener, outside the transaction's lock.
 */
package app.queue;

import app.event.Listener;
import app.fault.FacadeBaseException;

final class TransactionFailureTask implements Runnable {
    final Transaction owner;
    private final Listener callback;
    private final FacadeBaseException failure;

    TransactionFailureTask(Transaction owner, Listener callback,
                           FacadeBaseException failure) {
        this.owner = owner;
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    public final void run() {
        callback.onStageEvent(owner,failure);
    }
}
