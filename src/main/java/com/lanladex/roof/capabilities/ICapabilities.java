/*
 * Contract for a per-device capability holder that is itself a connection listener. Callers set
 * the executor, device connection, listener, address and credentials, then call reconnect or
 * authenticate, and get interface objects from getInstance. Connection state and results come back
 * as futures that fail with RoofException.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.remoteaccess.IConnectionListener;

import futures.ExceptionalFuture;
import futures.ListeningExecutorService;

import java.net.InetSocketAddress;
import java.util.Collection;

public interface ICapabilities extends IConnectionListener {
	public <I> I getInstance(Class<I> iface);

	public void dispose();

	ListeningExecutorService getAsyncExecutor();

	void setAsyncExecutor(ListeningExecutorService asyncExecutor);

	void setDeviceConnection(IDeviceConnection deviceConnection);

	void setConnectionListener(IConnectionListener connectionListener);

	void setAuthenticationProvider(IAuthenticationProvider authenticationProvider);

	ExceptionalFuture<Boolean, RoofException> hasCapability(String key, boolean checkForcedCaps);

	ExceptionalFuture<IRpcConnection, RoofException> getRpcConnection();

	/**
	 * Lets a connection report errors tagged with itself, so errors from a replaced connection can
	 * be ignored.
	 */
	void connectionError(RoofException e, IRpcConnection rpcConnection);

	void setAddress(InetSocketAddress inetSocketAddress);

	boolean isConnected();

	ExceptionalFuture<?, RoofException> reconnect();

	ExceptionalFuture<Boolean, RoofException> authenticate(
			IAuthenticationProvider authenticationProvider);

	ExceptionalFuture<Collection<String>, RoofException> getCapabilities();

	boolean isAuthenticated();
}
