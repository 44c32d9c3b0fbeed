/*
 * Receives the actions for the source's primary owner and stores non-empty results under that
 * primary key, the same key VisitCallback matched to send the tick request. It then lowers the
 * pending count; errors go to the collector's fail methods, which lower it as well.
 */
package app.collect;

import app.action.Action;

import app.dispatch.RootResultsCallback;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class RootResultCallback implements RootResultsCallback {
    final VisitCallback parent;

    RootResultCallback(VisitCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void onRootResults(Action[] tick) {
        if (tick.length > 0) {
            this.parent.collector.putResults(this.parent.collector.source.getPrimary(), tick);
        }
        this.parent.collector.decrementPending();
    }

    @Override
    public final void onConnectionError(ChainedIOException e) {
        this.parent.collector.fail(e);
    }

    @Override
    public final void onProtocolError(RemoteException reason) {
        this.parent.collector.fail(reason);
    }
}
