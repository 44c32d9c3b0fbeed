/*
 * Once the connection future succeeds, reads the capability names from that connection and
 * completes the future with them; a RoofException from the read, or the connection's own failure,
 * fails the future instead.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;

import futures.SettableFuture;
import futures.Callback;

final class FetchCapabilitiesCallback implements Callback {
	private final SettableFuture future;
	final Capabilities capabilities;

	FetchCapabilitiesCallback(final Capabilities capabilities, final SettableFuture future) {
		this.capabilities = capabilities;
		this.future = future;
	}

	@Override
	public final void onSuccess(final Object o) {
		final IRpcConnection rpcConnection = (IRpcConnection) o;
		try {
			future.set(rpcConnection.getCapabilities());
		} catch (final RoofException e) {
			future.setException(e);
		}
	}

	@Override
	public final void onFailure(final Throwable t) {
		future.setException(t);
	}
}
