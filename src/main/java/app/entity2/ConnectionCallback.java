/*
 * Receives clearance events for one FileNode and copies the resolved node into the owning entry at
 * most once. It uses the failed flag it shares with its ConnectionListener parent. Every event
 * goes through commit, and notifyOnError only decides whether a ConnectionError is dropped or
 * reported.
 */
package app.entity2;

import app.clearance.ClearanceListener;
import errors.ConnectionError;
import app.entity.Element;
import events2.ElementListener;

final class ConnectionCallback implements ClearanceListener {
    final ConnectionListener parent;
    private final ElementListener listener;
    private final boolean notifyOnError;

    ConnectionCallback(ConnectionListener parent, boolean notifyOnError, ElementListener listener) {
        this.parent = parent;
        this.notifyOnError = notifyOnError;
        this.listener = listener;
    }

    @Override
    public final void onReady(FileNode node) {
        // A ready event takes the same path as an update; onUpdate never reads the isResolved
        // argument.
        this.onUpdate(node, false);
    }

    @Override
    public final void onUpdate(FileNode node, boolean isResolved) {
        // true comes from elementUpdated and swallows connection errors. false comes from
        // elementArrived; it marks the listener failed and reports the error.
        if (this.notifyOnError) {
            try {
                this.commit(node);
                return;
            } catch(ConnectionError e) { }
        } else {
            try {
                this.commit(node);
            } catch (ConnectionError e) {
                this.parent.failed = true;
                this.listener.errorOccurred(e);
            }
        }
    }

    @Override
    public final void onPending(FileNode node, boolean isResolved) {
        // Pending events also commit, but a ConnectionError is always dropped here, whatever
        // notifyOnError holds.
        try {
            this.commit(node);
        } catch (ConnectionError e) { }
    }

    private void commit(FileNode node) throws ConnectionError {
        // The first commit by any callback of the same parent sets the shared flag. Later calls
        // from this or sibling callbacks then leave the owner unchanged.
        if (!this.parent.failed) {
            this.parent.owner.assignFrom((Element) node);
            this.parent.failed = true;
            this.listener.elementArrived(this.parent.owner);
        }
    }

}
