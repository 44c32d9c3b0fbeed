/*
 * Turns the server's reply to an incremental-change request into either a full rebuild of the
 * owning StampedIndex or an incremental load. A protocol or connection error, a stamp of -1, or
 * more than 10000 changed elements leads to owner.rebuild(). A non-empty list goes to the owner's
 * NodeLoader together with the new stamp. A null or empty list commits the owner directly at
 * latestStamp.
 */
package app.index;

import app.access.ElementKey;

import app.stamp.ElementStamp;

import protocol.messages.ErrorReportHandler;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class IncrementalChangeListener implements ErrorReportHandler {
    final StampedIndex owner;

    IncrementalChangeListener(StampedIndex owner) {
        this.owner = owner;
    }

    @Override
    public final void onProtocolError(RemoteException e) {
        StampedIndex.LOG.error("Could not get incremental changes, rebuilding index from scratch.", e);
        owner.rebuild();
    }

    @Override
    public final void onConnectionError(ChainedIOException e) {
        StampedIndex.LOG.error("Could not get incremental changes, rebuilding index from scratch.", e);
        owner.rebuild();
    }

    @Override
    public final void handle(ElementKey key, int latestStamp,
            ElementStamp[] changedElements) {
        if (latestStamp == -1) {
            StampedIndex.LOG.error("Could not get incremental changes, rebuilding index from scratch.");
            owner.rebuild();
            return;
        }
        // For example, 10001 changed elements exceed the limit and cause a rebuild, while exactly
        // 10000 are still loaded incrementally.
        if (changedElements != null && changedElements.length > 10000) {
            StampedIndex.LOG.error("Too many changedElements ("
                    + changedElements.length + "). Rebuilding index from scratch.");
            owner.rebuild();
            return;
        }
        if (changedElements != null && changedElements.length > 0) {
            owner.updater.loadElements(changedElements, latestStamp);
        } else {
            owner.commit(latestStamp);
        }
    }
}
