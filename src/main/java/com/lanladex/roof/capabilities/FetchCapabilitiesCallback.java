package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;

import futures.af_2;
import futures.l_2;

final class FetchCapabilitiesCallback implements l_2 {
	private final af_2 future;
	final Capabilities capabilities;

	FetchCapabilitiesCallback(final Capabilities capabilities, final af_2 future) {
		this.capabilities = capabilities;
		this.future = future;
	}

	@Override
	public final void a(final Object o) {
		final IRpcConnection rpcConnection = (IRpcConnection) o;
		// The capability list is fetched once the connection is ready. A RoofException fails the
		// future instead of escaping the callback.
		try {
			future.set(rpcConnection.getCapabilities());
		} catch (final RoofException e) {
			future.setException(e);
		}
	}

	@Override
	public final void a(final Throwable t) {
		future.setException(t);
	}
}
