/*
 * Adapts a StatusNoticeHandler to the ListQueryHandler that AccessGrantOp.dispatch passes on. Each
 * of the three callbacks hands its argument unchanged to the matching listener method.
 */
package app.sharing;

import protocol.messages.ListQueryHandler;
import protocol.messages.StatusNoticeHandler;
import app.queue.MetaTransactionResponse;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

/**
 * Forwards the results of a list query to the status listener.
 */
final class GrantCallback implements ListQueryHandler {
    
    final AccessGrantOp owner;
    /**
     * Set once in the constructor and used by every callback, so a null listener fails on the
     * first callback.
     */
    private final StatusNoticeHandler listener;
    
    GrantCallback(AccessGrantOp owner, StatusNoticeHandler listener) {
        this.owner = owner;
        this.listener = listener;
    }
    
    @Override
    public final void handle(MetaTransactionResponse res) {
        listener.handle(res);
    }
    
    @Override
    public final void onConnectionError(ChainedIOException err) {
        listener.onConnectionError(err);
    }
    
    @Override
    public final void onProtocolError(RemoteException err) {
        listener.onProtocolError(err);
    }
    
}
