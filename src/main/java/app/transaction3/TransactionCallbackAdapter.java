/*
 * Adapts the stream request callbacks from AddLinksTransaction.dispatch to a StatusNoticeHandler.
 * A finish becomes a handle call with a newly built MetaTransactionResponse, and both error kinds
 * are passed through unchanged.
 */
package app.transaction3;

import app.queue.MetaTransactionResponse;
import protocol.messages.StatusNoticeHandler;
import protocol.messages.StreamRequestHandler;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

/** Forwards the outcome of a stream request to a status handler. */
final class TransactionCallbackAdapter implements StreamRequestHandler
{
	final AddLinksTransaction transaction;
	private final StatusNoticeHandler callback;

	TransactionCallbackAdapter(final AddLinksTransaction transaction, final StatusNoticeHandler callback) {
        this.transaction = transaction;
        this.callback  = callback;
    }

    /**
     * Passes no data from the stream request, only a new MetaTransactionResponse.
     */
    @Override
    public final void onFinish() { this.callback.handle (new MetaTransactionResponse()); }

    @Override
    public final void onConnectionError (final ChainedIOException error) { this.callback.onConnectionError (error); }

    @Override
    public final void onProtocolError (final RemoteException error) { this.callback.onProtocolError (error); }
}
