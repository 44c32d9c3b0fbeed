/*
 * Receives a request's failure either as a remote protocol error or as a connection error;
 * RequestJob picks which by the error's retryability.
 */
package net.talletra;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

public abstract interface ResponseHandler
{
  public abstract void onProtocolError(RemoteException paramRemoteException);

  public abstract void onConnectionError(ChainedIOException paramChainedIOException);
}
