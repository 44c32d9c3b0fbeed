/*
 * Passes a query reply, and its protocol and connection errors, straight to the wrapped
 * StatusNoticeHandler. This way a MoveItemTransaction sent as a query still reports through the
 * handler given to dispatch. Each callback forwards to the delegate unchanged.
 */
package app.sharing;

import protocol.messages.QueryReplyHandler;
import protocol.messages.StatusNoticeHandler;
import app.queue.MetaTransactionResponse;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ForwardingListener implements QueryReplyHandler
{
  final MoveItemTransaction owner;
  private final StatusNoticeHandler delegate;

  ForwardingListener(MoveItemTransaction transaction, StatusNoticeHandler listener)
  {
    owner = transaction;
    delegate = listener;
  }

  @Override public final void handle(MetaTransactionResponse response)
  {
    delegate.handle(response);
  }

  @Override public final void onProtocolError(RemoteException e)
  {
    delegate.onProtocolError(e);
  }

  @Override public final void onConnectionError(ChainedIOException e)
  {
    delegate.onConnectionError(e);
  }
}
