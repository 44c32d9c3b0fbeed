/*
 * Stores the answer to one watcher's pending-id request in the collector under that watcher's key,
 * then lowers the pending count. Errors go to the collector's fail methods, which lower it as
 * well.
 */
package app.collect;

import app.action.Action;
import app.action.Watcher;

import app.dispatch.ResultsCallback;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class WatcherResultCallback implements ResultsCallback {
    final ResultCollector collector;
    private final Watcher watcher;

    WatcherResultCallback(ResultCollector parent, Watcher watcher) {
        this.collector = parent;
        this.watcher = watcher;
    }

    @Override
    public final void onResults(Action[] result) {
        // Empty answers are stored too, and flattening with null collects no pair relations.
        // Watchers that share a target and scope share a key, so a later answer replaces an
        // earlier one.
        this.collector.resultsByKey.put(this.watcher.toKey(), Action.flatten(result, null));
        this.collector.decrementPending();
    }

    @Override
    public final void onConnectionError(ChainedIOException e) {
        this.collector.fail(e);
    }

    @Override
    public final void onProtocolError(RemoteException reason) {
        this.collector.fail(reason);
    }
}
