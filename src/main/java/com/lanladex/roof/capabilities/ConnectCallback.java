package com.lanladex.roof.capabilities;

import com.lanladex.roof.authentication.exceptions.AuthenticationErrorException;

import futures.af_2;
import futures.l_2;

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
final class ConnectCallback implements l_2 {
	private final af_2 future;
	private final List disposables;
	final Capabilities capabilities;

	ConnectCallback(final Capabilities capabilities, final List disposables, final af_2 future) {
		this.capabilities = capabilities;
		this.disposables = disposables;
		this.future = future;
	}

	@Override
	public final void a(final Object o) {
		final SocketAddress address = (SocketAddress) o;
		try {
			// The address is stored before connecting, so it stays set even if connect fails.
			capabilities.hostAddress = address;
			final IRpcConnection rpcConnection = capabilities.clientFactory.createRpcConnection();
			rpcConnection.connect(capabilities.hostAddress, 60000);
			// Failed authentication counts as an error only if the capabilities were authenticated
			// before. Otherwise the connection is still delivered.
			final boolean wasAuthenticated = capabilities.authenticated;
			capabilities.authenticate(rpcConnection);
			if (!capabilities.authenticated && wasAuthenticated) {
				future.setException(new AuthenticationErrorException());
			} else {
				future.set(rpcConnection);
			}
		} catch (final IOException exc) {
			future.setException(exc);
		} finally {
			// Runs on every path, so the disposables are released even when connecting or
			// authenticating fails.
			capabilities.dispose(disposables);
		}
	}

	@Override
	public final void a(final Throwable t) {
		// Unwraps one level so the future holds the underlying cause.
		future.setException(t.getCause() != null ? t.getCause() : t);
	}
}
