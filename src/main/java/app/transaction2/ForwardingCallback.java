/*
 * Adapter that lets CommentTransaction.dispatch hand a StatusNoticeHandler to a call that expects
 * a SessionTokenHandler. Each of the three callbacks passes its argument straight to the wrapped
 * handler, and the adapter also holds the CommentTransaction that created it.
 */
package app.transaction2;

import app.queue.MetaTransactionResponse;
import protocol.messages.SessionTokenHandler;
import protocol.messages.StatusNoticeHandler;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ForwardingCallback implements SessionTokenHandler
{
	 ForwardingCallback(final CommentTransaction the, final StatusNoticeHandler callback_)
	  {
	    this.outer = the;
	    this.callback = callback_;
	  }

	@Override
	public final void handle(final MetaTransactionResponse t)
	{
	  callback.handle((t));
	}

	@Override
	public final void onProtocolError(final RemoteException e)
	{
	   callback.onProtocolError((e));
	}

	@Override
	  public final void onConnectionError(final ChainedIOException q)
	  {
	    callback.onConnectionError((q));
	  }

	  final CommentTransaction outer;
	  private final StatusNoticeHandler callback;
}
