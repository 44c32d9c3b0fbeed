/*
 * Runs a transaction's success listener on the task executor, then sets finished under the
 * transaction's lock and wakes threads in awaitFinished.
 */
package app.queue;

import app.event.Listener;

final class TransactionSuccessTask implements Runnable {
    final Transaction owner;
    private final Listener callback;

    TransactionSuccessTask(Transaction owner, Listener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onEvent(owner);
        synchronized (owner) {
            owner.finished = true;
            owner.notifyAll();
        }
    }
}
