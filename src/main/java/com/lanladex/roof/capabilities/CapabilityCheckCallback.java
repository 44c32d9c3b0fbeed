/*
 * Checks a fetched list of capability names against one name and completes a boolean future; a
 * failed fetch passes its error through unchanged.
 */
package com.lanladex.roof.capabilities;

import futures.SettableFuture;
import futures.Callback;

import java.util.Collection;

/**
 * Completes the future with whether the fetched capabilities contain the given capability, or one below it.
 * 
 */
final class CapabilityCheckCallback implements Callback {
	final Capabilities capabilities;
	private final SettableFuture future;
	private final String name;
	private final boolean exactMatch;

	CapabilityCheckCallback(final Capabilities capabilities, final String name, final boolean exactMatch,
			final SettableFuture future) {
		this.capabilities = capabilities;
		this.name = name;
		this.exactMatch = exactMatch;
		this.future = future;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onSuccess(final Object o) {
		final Collection<String> capabilities = (Collection<String>) o;
		// The dot keeps sibling names apart: for name "net", "net.tcp" matches but "network" does
		// not.
		final String prefix = this.name + '.';
		for (final String capability : capabilities) {
			// Precedence makes this (exactMatch && equal) || prefix match: with name "a.b",
			// "a.b.c" always matches, while "a.b" itself matches only when exactMatch is true.
			if (exactMatch && capability.equals(this.name) || capability.startsWith(prefix)) {
				future.set(true);
				return;
			}
		}
		// Also reached for an empty collection.
		future.set(false);
	}

	@Override
	public final void onFailure(final Throwable t) {
		future.setException(t);
	}
}
