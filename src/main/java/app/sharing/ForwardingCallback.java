/*
 * DataRecordHandler that CommentTransaction.accept hands to the MessageVisitor. It passes each
 * response, protocol error and connection error straight to the wrapped StatusNoticeHandler, and
 * it holds the transaction it was created for.
 */
package app.sharing;

import protocol.messages.DataRecordHandler;
import protocol.messages.StatusNoticeHandler;
import app.queue.MetaTransactionResponse;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ForwardingCallback
  implements DataRecordHandler
{
  final CommentTransaction transaction;
  private final StatusNoticeHandler handler;

  ForwardingCallback(CommentTransaction transaction, StatusNoticeHandler handler)
  {
    this.transaction = transaction;
    this.handler = handler;
  }

  public final void handle(MetaTransactionResponse response)
  {
    this.handler.handle(response);
  }

  public final void onProtocolError(RemoteException exception) {
    this.handler.onProtocolError(exception);
  }

  public final void onConnectionError(ChainedIOException exception) {
    this.handler.onConnectionError(exception);
  }
}
