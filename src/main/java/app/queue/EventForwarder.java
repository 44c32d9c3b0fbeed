/*
 * Receives the results of an item-list request for one item: update stamps go to the owner's
 * manager under that item's key, while protocol errors are logged as warnings and connection
 * errors as errors, with neither passed on.
 */
package app.queue;

import app.stamp.ElementStamp;
import app.access.ElementKey;
import protocol.messages.ItemListHandler;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class EventForwarder implements ItemListHandler {
    final MetaExecutor owner;
    private final ElementKey itemId;
    EventForwarder(MetaExecutor owner, ElementKey itemId) {
        this.owner = owner;
        this.itemId = itemId;
    }
    @Override
    public final void onProtocolError(RemoteException error) {
        MetaExecutor.log.warn("", error);
    }
    @Override
    public final void onConnectionError(ChainedIOException error) {
        MetaExecutor.log.error("", error);
    }
    @Override
    public final void handle(ElementStamp[] updates) {
        owner.manager.applyUpdates(itemId, updates);
    }
}
