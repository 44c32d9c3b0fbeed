/*
 * Serves element lookups during transaction preparation from a map of pending cache entries. When
 * the key is present it waits on that entry's result; otherwise it falls back to the backing
 * cache. The getMeta, callback and sync variants all route through requestMeta, and the callback
 * form turns an ElementException into errorOccurred. processRequest is not supported.
 */
package app.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import events2.ElementListener;
import errors.ElementException;
import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;
import store.cache.CacheEntry;
import store.cache.ElementCache;

import java.util.HashMap;

public final class TargetResolver implements MetaProvider {
	private final ElementCache store;
	private final HashMap<ElementKey, CacheEntry> resolved;

	public TargetResolver(ElementCache source, HashMap<ElementKey, CacheEntry> resolved) {
		this.store = source;
		this.resolved = resolved;
	}

	@Override
	public final Element getMeta(KeyPair target) throws ElementException {
		return requestMeta(null, target);
	}

	@Override
	public final Element requestMeta(Delivery delivery, KeyPair target) throws ElementException {
		CacheEntry entry = resolved.get(target.getElement());
		// Passes this resolver as the provider for the wait, so lookups made while waiting go
		// through the same map of pending entries.
		return entry != null ? entry.awaitResult(delivery, this) : store.getMeta(target);
	}

	@Override
	public final void requestMetaWithCallback(Delivery delivery, KeyPair target, ElementListener callback) {
		try {
			callback.elementArrived(requestMeta(delivery, target));
		} catch (ElementException x) {
			callback.errorOccurred(x);
		}
	}

	@Override
	public final Element requestMetaSync(Delivery delivery, KeyPair target, boolean background) throws ElementException {
		return requestMeta(delivery, target);
	}

	@Override
	public final void processRequest(KeyPair key, FilteredCallback listener) {
		throw new UnsupportedOperationException("Not implemented yet");
	}
}
