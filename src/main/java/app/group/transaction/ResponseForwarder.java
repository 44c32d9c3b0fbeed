/*
 * Adapts a StatusNoticeHandler to the ConfigPatchHandler callbacks that InviteTransaction.dispatch
 * passes to visitConfigPatch for non-admin roles. Responses, connection errors and protocol errors
 * each go unchanged to the wrapped handler.
 */
package app.group.transaction;

import protocol.messages.ConfigPatchHandler;
import protocol.messages.StatusNoticeHandler;
import app.queue.MetaTransactionResponse;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ResponseForwarder implements ConfigPatchHandler
{
	final InviteTransaction		transaction;
	private final StatusNoticeHandler	handler;

	ResponseForwarder(InviteTransaction transaction, StatusNoticeHandler handler)
	{
		this.transaction = transaction;
		this.handler = handler;
	}

	@Override
	public final void handle(MetaTransactionResponse response)
	{
		handler.handle(response);
	}

	@Override
	public final void onConnectionError(ChainedIOException e)
	{
		handler.onConnectionError(e);
	}

	@Override
	public final void onProtocolError(RemoteException e)
	{
		handler.onProtocolError(e);
	}
}
