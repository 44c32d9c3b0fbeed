/*
 * Pairs an outgoing message with the handler for its reply, and routes reply packets to that
 * handler by packet type. The sequence is set by DispatchJobQueue.add, and DispatchJobQueue.find
 * matches replies back to the job by it. Errors are split: retryable remote errors and deadline
 * failures go to onConnectionError, others to onProtocolError.
 */
package net.talletra;

import app.codec2.Serializer;
import app.common.RoutedMessage;
import rpc.errors.ChainedIOException;
import rpc.errors.DeadlineException;
import rpc.errors.RemoteException;
import sys.Time;
import transport.PacketHeader;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public final class RequestJob
{
  protected final ResponseHandler handler;
  public RoutedMessage ping;
  public final long createdMillis;
  public short sequence;
  public int queuedMillis;

  public RequestJob(RoutedMessage paramRoutedMessage, ResponseHandler paramResponseHandler)
  {
    this.handler = paramResponseHandler;
    this.ping = paramRoutedMessage;
    this.createdMillis = Time.millis();
  }

  @Override
  public final String toString()
  {
    return "Job " + this.sequence + (this.ping == null ? " with null ping" : " with ping of type " + (int) this.ping.getKind() + " - " + (int) this.ping.getType());
  }

  public final ResponseHandler getHandler()
  {
    return this.handler;
  }

  public final void dispatch(PacketHeader header, ByteBuffer paramByteBuffer, SocketAddress paramSocketAddress) {
    AsyncResponseHandler asyncHandler = null;
    if ((this.handler instanceof AsyncResponseHandler)) {
      asyncHandler = (AsyncResponseHandler)this.handler;
      header.getPartition();
      // For async handlers, notification is switched per packet from the header's expectsReply
      // flag.
      asyncHandler.setNotifyDisabled(header.expectsReply());
    }
    // Ping packets carry an error the message decodes, status packets a RemoteException; anything
    // else becomes a response built by the message and handed to the handler. With notification
    // off, a ResultFuture stores what it gets but doesn't mark itself done.
    if (header.isPing()) {
      handleError(paramSocketAddress, this.ping.readError(paramByteBuffer));
    } else if (header.isStatus()) {
      handleError(paramSocketAddress, RemoteException.fromBytes(paramByteBuffer, paramSocketAddress.toString()));
    } else try {
        this.ping.createResponse(paramByteBuffer).handle(this.handler);
      } catch (ClassCastException localClassCastException) {
        // The ClassCastException is rethrown with the header and a description of the payload.
        throw new RuntimeException("Could not dispatch " + header + ", " + Serializer.describe(paramByteBuffer), localClassCastException);
      }
    if (asyncHandler != null) {
      header.expectsReply();
    }
  }

  private void handleError(SocketAddress paramSocketAddress, RemoteException paramRemoteException) {
    // Retryable remote errors are wrapped with the sender's address and reported as connection
    // errors.
    if (paramRemoteException.isRetryable()) notifyFailure(new ChainedIOException("Got connection error from " + paramSocketAddress, paramRemoteException)); else
      this.handler.onProtocolError(paramRemoteException);
  }

  public final void fail(DeadlineException paramDeadlineException) {
    notifyFailure((ChainedIOException)paramDeadlineException);
  }

  private void notifyFailure(ChainedIOException paramChainedIOException) {
    // Notification is switched back on first, so a ResultFuture marks itself done on this error
    // even mid-reply; a null handler gets nothing.
    if (this.handler != null) {
      if ((this.handler instanceof AsyncResponseHandler)) {
        AsyncResponseHandler localAsyncResponseHandler = (AsyncResponseHandler)this.handler;
        this.ping.getKey();
        localAsyncResponseHandler.setNotifyDisabled(false);
      }
      this.handler.onConnectionError(paramChainedIOException);
    }
  }
}
