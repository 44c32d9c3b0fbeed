/*
 * Error callback for the queue's disk cache that turns an unexpected error into a thrown
 * WrappedException; other callbacks keep their inherited behaviour.
 */
package app.queue;

import app.solrira.UnexpectedException;
import app.solrira.WrappedException;
import cache.CorruptionLogger;

final class StoreErrorHandler extends CorruptionLogger {
    final PersistentTaskQueue owner;
    StoreErrorHandler(PersistentTaskQueue owner) {
        this.owner = owner;
    }
    @Override
    public final void onUnexpected(UnexpectedException error) throws WrappedException {
        throw new WrappedException(error);
    }
}
