/*
 * Receives the actions for one non-primary owner node and stores non-empty results in the shared
 * ResultCollector under that node. On any outcome, result or error, it lowers the collector's
 * pending count so the constructor can stop waiting.
 */
package app.collect;

import app.access.ElementKey;

import app.action.Action;

import app.dispatch.NodeResultsCallback;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class NodeResultCallback implements NodeResultsCallback {
    private final ElementKey node;
    final VisitCallback parent;

    NodeResultCallback(VisitCallback parent, ElementKey node) {
        this.parent = parent;
        this.node = node;
    }

    @Override
    public final void onNodeResults(Action[] tick) {
        // Empty results are skipped because putResults reads the tick of the last action.
        if (tick.length > 0) {
            this.parent.collector.putResults(this.node, tick);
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
