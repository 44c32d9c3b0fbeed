/*
 * Waits up to 60000 ms for the current connection and re-authenticates it. On success it recreates
 * all interfaces and disposes what reinstantiateInterfaces returns, and it returns whether
 * authentication succeeded.
 */
package com.lanladex.roof.capabilities;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

final class ReconnectTask implements Callable<Boolean> {
	final Capabilities capabilities;

	ReconnectTask(final Capabilities capabilities) {
		this.capabilities = capabilities;
	}

	@Override
	public final Boolean call() throws Exception {
		final IRpcConnection rpcConnection = capabilities.rpcConnection.checkedGet(60000L, TimeUnit.MILLISECONDS);
		if (capabilities.authenticate(rpcConnection)) {
			// now we also have to reinstantiate all interfaces
			capabilities.dispose(capabilities.reinstantiateInterfaces());
			return true;
		}
		return false;
	}
}
