/*
 * Adapts a StatusNoticeHandler to the BatchUpdateHandler callbacks that
 * ConnectTransaction.dispatch passes to visitBatchUpdate when the loaded role is not a group
 * admin. Responses, connection errors and protocol errors each go unchanged to the wrapped
 * handler.
 */
package app.group.transaction;

import protocol.messages.BatchUpdateHandler;
import protocol.messages.StatusNoticeHandler;
import app.queue.MetaTransactionResponse;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ConnectResponseForwarder implements BatchUpdateHandler
{
	final ConnectTransaction	transaction;
	private final StatusNoticeHandler	handler;

	ConnectResponseForwarder(ConnectTransaction transaction, StatusNoticeHandler handler)
	{
		this.transaction = transaction;
		this.handler = handler;
	}

	@Override
	public final void handle(MetaTransactionResponse e)
	{
		handler.handle(e);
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
