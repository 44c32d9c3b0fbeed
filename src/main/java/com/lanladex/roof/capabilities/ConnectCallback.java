package com.lanladex.roof.capabilities;

import com.lanladex.roof.authentication.exceptions.AuthenticationErrorException;

import futures.SettableFuture;
import futures.Callback;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.List;

/**
 * This class is a callback and does the remaining work once the address to connect to was retrieved.
 * 
 * It connects to the address, authenticates the new connection and completes the future with it. Afterwards the
 * given disposables are disposed.
 * 
 */
final class ConnectCallback implements Callback {
	private final SettableFuture future;
	private final List disposables;
	final Capabilities capabilities;

	ConnectCallback(final Capabilities capabilities, final List disposables, final SettableFuture future) {
		this.capabilities = capabilities;
		this.disposables = disposables;
		this.future = future;
	}

	@Override
	public final void onSuccess(final Object o) {
		final SocketAddress address = (SocketAddress) o;
		IRpcConnection rpcConnection = null;
		try {
			// The address is stored before connecting, so it stays set even if connect fails.
			capabilities.hostAddress = address;
			rpcConnection = capabilities.clientFactory.createRpcConnection();
			rpcConnection.connect(capabilities.hostAddress, 60000);
			// Failed authentication counts as an error only if the capabilities were authenticated
			// before; the new connection is then disposed. Otherwise the connection is still
			// delivered.
			final boolean wasAuthenticated = capabilities.authenticated;
			capabilities.authenticate(rpcConnection);
			if (!capabilities.authenticated && wasAuthenticated) {
				rpcConnection.disposeNative();
				future.setException(new AuthenticationErrorException());
			} else {
				future.set(rpcConnection);
			}
		} catch (final IOException exc) {
			// only connect throws this, so the connection that failed to connect is disposed
			rpcConnection.disposeNative();
			future.setException(exc);
		} finally {
			// Runs on every path, so the disposables are released even when connecting or
			// authenticating fails.
			capabilities.dispose(disposables);
		}
	}

	@Override
	public final void onFailure(final Throwable t) {
		// Unwraps one level so the future holds the underlying cause.
		future.setException(t.getCause() != null ? t.getCause() : t);
	}
}
