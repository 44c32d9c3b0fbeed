/*
 * Performs numbered remote method calls for an interface: blocking, as a future, or through
 * callMethodDirect with a caller-supplied future object. It also carries the same lifecycle
 * methods as IRoofInterface: instantiate with a new connection future, and expose or clear the
 * disposable future.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;
import futures.ListeningExecutorService;

public interface IInvoker {
	public <T> T callMethod(int num, Object... args) throws RoofException;
	public <T> ExceptionalFuture<T, RoofException> callMethodAsync(int num, Object...args);
	public void callMethodDirect(Object future, int num, Object...args) throws RoofException;

	public void clearDisposableFuture();
	public ExceptionalFuture<? extends IDisposable, RoofException> getDisposableFuture();
	void setCapabilities(ICapabilities capabilities);
	public void instantiate(ExceptionalFuture<IRpcConnection, RoofException> newRpcConnection);
	
	public boolean isAsync();

	public void setAsyncExecutor(ListeningExecutorService asyncExecutor);

	public void setInterface(AbstractInterface iface);
}
