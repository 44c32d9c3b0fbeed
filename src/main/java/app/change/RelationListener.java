/*
 * Receives the server's answer to PairManager.sendUpdate. A returned relation is applied through
 * applyUpdates. A RelationConflict makes the manager drop its indexed relations with the
 * conflict's other node; an obsolete update is then only noted, and any other error is logged. The
 * one constructor sets no delegate, so errors go to the log.
 */
package app.change;

import client.session.ConnectionListener;
import net.zalvilix.SingleItemListener;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

/**
 * Listens for the result of a relation update, including conflicts.
 */
final class RelationListener implements SingleItemListener {

    final PairManager manager;
    private final ConnectionListener delegate;

    RelationListener(PairManager net) {
        this.manager = net;
        delegate = null;
    }

    @Override
    public final void onSingleItem(PairRelation relation) {
        manager.applyUpdates(relation);
        if (delegate != null) {
            ConnectionListener listener = delegate;
        }
    }

    @Override
    public final void onConnectionError(ChainedIOException e) {
        if (delegate == null) {
            PairManager.log.error("", e);
        } else {
            delegate.onError(e);
        }
    }

    @Override
    public final void onProtocolError(RemoteException e) {
        if (e instanceof RelationConflict) {
            RelationConflict pc = (RelationConflict) e;
            // The refresh happens for both obsolete and real conflicts, and it may fire onChanged
            // on the manager's listeners.
            manager.refreshNode(pc.getRelation());
            if (pc.isAlreadyDone()) {
                PairManager.log.info("Discarding obsolete relation update");
                if (delegate != null) {
                    ConnectionListener listener = delegate;
                }
            } else {
                if (delegate == null) {
                    PairManager.log.error("", e);
                } else {
                    delegate.onError(e);
                }
            }

        } else {
            if (delegate == null) {
                PairManager.log.error("", e);
            } else {
                delegate.onError(e);
            }
        }
    }
}
