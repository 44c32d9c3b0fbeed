/*
 * A response handler that is filled with a value or an error while other threads wait on it, using
 * this object's monitor and notifyAll. signal marks it done unless notification is disabled, in
 * which case results are stored but waiters keep waiting; done is never reset. The waiting methods
 * differ only in how they report failures and whether they time out.
 */
package net.talletra;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;
import rpc.errors.RequestException;
import sys.Time;

import java.util.concurrent.TimeoutException;

public class ResultFuture<E> implements AsyncResponseHandler
{
  private E value;
  private RemoteException protocolError;
  private boolean done;
  private ChainedIOException connectionError;
  private ChannelDispatcher boundConnection = null;
  private boolean notifyDisabled = false;

  public ResultFuture()
  {
    this.done = false;
  }

  @Override
  public final void setNotifyDisabled(boolean paramBoolean) {
    this.notifyDisabled = paramBoolean;
  }

  @Override
  public synchronized void onProtocolError(RemoteException paramRemoteException) {
    this.protocolError = paramRemoteException;
    signal();
  }

  @Override
  public synchronized void onConnectionError(ChainedIOException paramChainedIOException) {
    this.connectionError = paramChainedIOException;
    signal();
  }

  public final synchronized void setValue(E paramE) {
    this.value = paramE;
    signal();
  }

  /**
   * A value or error stored while notification was disabled still counts once a later signal runs.
   */
  private synchronized void signal() {
    if (!this.notifyDisabled) {
      this.done = true;
      notifyAll();
    }
  }

  public final E get() throws InterruptedException, ChainedIOException {
    try {
      return awaitResult();
    } catch (RemoteException localRemoteException) {
      throw new RuntimeException(localRemoteException);
    }
  }

  /**
   * Waits like awaitResult, for callers that can't take checked exceptions: every failure comes
   * as a RequestException, and an interrupt sets the thread's flag again.
   */
  public final E await() {
    try {
      return awaitResult();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RequestException(e);
    } catch (ChainedIOException e) {
      throw new RequestException(e);
    } catch (RemoteException e) {
      throw new RequestException(e);
    }
  }

  public final synchronized E awaitResult() throws InterruptedException, ChainedIOException, RemoteException {
    // The loop keeps waiting until done, covering wakeups before completion; an interrupt during
    // wait raises InterruptedException, and a future already done checks and clears the interrupt
    // flag instead.
    if (!this.done) for (boolean bool = false; !bool; bool = this.done) wait(); 
        else if (Thread.interrupted()) throw new InterruptedException();
        return resultOrThrow();
  }

  /**
   * An interrupt and a connection error pass undeclared, as Time.waitUntil passes its own, so
   * that callers deal with the timeout and the protocol error alone.
   */
  public synchronized E awaitWithTimeout(int paramInt) throws TimeoutException, RemoteException {
    assert (paramInt >= 0);

    try {
      // Zero means waiting with no time limit.
      if (paramInt == 0) return awaitResult();

      // Time.waitUntil gets this object and a FutureDoneCheck; a normal return means the future is
      // done.
      Time.waitUntil(this, paramInt, new FutureDoneCheck(this));

      assert (this.done);
      return resultOrThrow();
    } catch (InterruptedException e) {
      throw ResultFuture.<RuntimeException>undeclared(e);
    } catch (ChainedIOException e) {
      throw ResultFuture.<RuntimeException>undeclared(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T undeclared(Throwable e) throws T {
    throw (T) e;
  }

  private E resultOrThrow() throws ChainedIOException, RemoteException {
    // A connection error wins over a protocol error, and either wins over the value; it throws the
    // result of rewrap or cloneWithCause.
    if (this.connectionError != null)
      throw this.connectionError.rewrap();
    if (this.protocolError != null)
      throw this.protocolError.cloneWithCause();
    return this.value;
  }

  public final synchronized boolean isDone() {
    return this.done;
  }

  public final synchronized boolean isSuccess() {
    return (this.done) && (this.protocolError == null) && (this.connectionError == null);
  }

  public final Exception getError() {
    // Unlike resultOrThrow, this prefers the protocol error, and it reads without the lock.
    return this.protocolError == null ? this.connectionError : this.protocolError;
  }

  @Override
  public String toString()
  {
    ChannelDispatcher localConnectionDispatcher = this.boundConnection;
    return localConnectionDispatcher != null ? "<" + getClass().getSimpleName() + " for connection: " + localConnectionDispatcher + ">" : "<a " + getClass().getSimpleName() + ">";
  }
}
