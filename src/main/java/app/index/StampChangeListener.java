/*
 * Compares the server's latest update stamp for an index with the owner's version and picks how to
 * catch up. An equal stamp commits at the current version, and a gap of more than 10000 updates or
 * any protocol or connection error causes a full rebuild. Any other value starts an incremental
 * update.
 */
package app.index;

import protocol.messages.TimeSyncHandler;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class StampChangeListener implements TimeSyncHandler {
    final StampedIndex owner;

    StampChangeListener(StampedIndex owner) {
        this.owner = owner;
    }

    @Override
    public final void onProtocolError(RemoteException e) {
        StampedIndex.LOG.error("Could not get stampStamp, rebuilding index from scratch.", e);
        owner.rebuild();
    }

    @Override
    public final void onConnectionError(ChainedIOException e) {
        StampedIndex.LOG.error("Could not get stampStamp, rebuilding index from scratch.", e);
        owner.rebuild();
    }

    @Override
    public final void handle(int lastUpdate) {
        if (lastUpdate == owner.version) {
            StampedIndex.LOG.debug("Index is up to date at " + lastUpdate);
            owner.commit(owner.version);
            return;
        }
        // For example, version 500 and lastUpdate 10600 give a gap of 10100, which causes a
        // rebuild; lastUpdate 900 gives 400 and continues incrementally, and so does a negative
        // gap.
        if (lastUpdate - owner.version > 10000) {
            StampedIndex.LOG.warn("Too many changes since last index update. Rebuilding index from scratch.");
            owner.rebuild();
            return;
        }
        owner.startIncrementalUpdate();
    }
}
