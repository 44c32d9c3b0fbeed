/*
 * Lists what Capabilities needs from each interface object. reconnect reads getDisposableFuture
 * and then calls instantiate with the new connection future; dispose reads the disposable future
 * and then clears it.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;
import futures.ListeningExecutorService;

public interface IRoofInterface {
	public void clearDisposableFuture();
	public ExceptionalFuture<? extends IDisposable, RoofException> getDisposableFuture();
	void setCapabilities(ICapabilities capabilities);
	public void instantiate(ExceptionalFuture<IRpcConnection, RoofException> newRpcConnection);
	public boolean isAsync();
	public void setAsyncExecutor(ListeningExecutorService asyncExecutor);
	public void setInvoker(IInvoker invoker);
}
