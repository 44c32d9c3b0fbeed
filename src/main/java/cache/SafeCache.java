/*
 * Adapts a KeyValueStore so that callers get default results instead of store exceptions. Each
 * wrapped call passes a SolriraException to handleError and then returns false, null or nothing.
 * The public constructor gets the underlying table from a CacheFactory, using a store id plus key
 * and value codecs.
 */
package cache;

import app.cache.api.EntryVisitor;
import app.cache.api.KeyValueStore;
import app.cache.codec.Codec;
import app.cache5.CacheFactory;
import app.solrira.FileException;
import app.solrira.SolriraException;
import app.solrira.WrapperException;
import protocol.BaseRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a store so that read, write and iteration calls do not pass SolriraException to the
 * caller.
 */
public class SafeCache<K, V> implements KeyValueStore<K, V> {

	private static final Logger  log = LoggerFactory.getLogger(SafeCache.class);
	private final KeyValueStore<K, V> st;

	private SafeCache(KeyValueStore<K, V> original) {
		this.st = original;
	}

	public SafeCache(CacheFactory original, byte storeId, Codec<K> keyCodec, Codec<V> valueCodec) {
		this(original.createTable(storeId, keyCodec, valueCodec));
	}

	/**
	 * WrapperException is dropped without logging. FileException escapes as BaseRuntimeException,
	 * so file failures still reach the caller. Any other SolriraException is logged at error
	 * level.
	 */
	private static void handleError(SolriraException e) {
		if (e instanceof WrapperException) {
			// ignored
		}
		else if (e instanceof FileException) {
			throw new BaseRuntimeException(e);
		}
		else
			log.error("", e);
	}

	@Override
	public final boolean containsKey(K node) {
		boolean result;
		try {
			result = st.containsKey(node);
		}
		catch (SolriraException e) {
			handleError(e);
			// Reached only when handleError did not throw, so a logged or dropped error reports
			// the key as absent.
			result = false;
		}
		return result;
	}

	@Override
	public final V get(K node) {
		V value;
		try {
			value = st.get(node);
		}
		catch (SolriraException e) {
			handleError(e);
			// A null here cannot be told apart from a key that is not stored.
			value = null;
		}
		return value;
	}

	@Override
	public final void put(K node, V value) {
		try {
			st.put(node, value);
		}
		catch (SolriraException e) {
			handleError(e);
		}
	}

	@Override
	public final void remove(K node) {
		try {
			st.remove(node);
		}
		catch (SolriraException e) {
			handleError(e);
		}
	}

	@Override
	public final void forEach(EntryVisitor<K, V> visitor) throws InterruptedException {
		try {
			st.forEach(visitor);
		}
		catch (SolriraException e) {
			handleError(e);
		}
	}

	@Override
	public final void clear() {
		// Passes straight through, without the error handling the other methods use.
		st.clear();
	}

}
