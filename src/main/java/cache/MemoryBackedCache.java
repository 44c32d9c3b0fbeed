/*
 * Puts a weak-value in-memory layer in front of a store. Reads check memory first and fill it from
 * the store on a miss, while writes and removals go to both layers. Every public method
 * synchronizes on the instance.
 */
package cache;

import app.cache.WeakValueCache;
import app.cache.api.KeyValueStore;
import app.solrira.SafeCache;

public class MemoryBackedCache<K, V> extends SafeCache<K, V> {

	private WeakValueCache<K, V> memory = new WeakValueCache<>(400);

	public MemoryBackedCache(KeyValueStore<K, V> original) {
		super(original);
	}

	@Override
	public final synchronized boolean contains(K k) {
		return memory.weak.contains(k) || super.contains(k);
	}

	@Override
	public synchronized V get(K k) {
		V obj = memory.get(k);
		if (obj == null) {
			obj = super.get(k);
			// Null results are not cached, so a missing key reaches the store on every call.
			if (obj != null)
				memory.put(k, obj);
		}
		return obj;
	}

	/**
	 * Looks only in memory and never reads the store.
	 */
	public final synchronized V peek(K k) {
		return memory.get(k);
	}

	@Override
	public synchronized void put(K k, V v) {
		super.put(k, v);
		memory.put(k, v);
	}

	@Override
	public final synchronized void remove(K k) {
		super.remove(k);
		memory.remove(k);
	}

}
