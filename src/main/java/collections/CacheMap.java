package collections;

import app.filters.ReferenceFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A hash map for caches; purgeDead drops the entries its filter finds dead.
 */
public class CacheMap<K, V> extends HashMap<K, V> {

	public CacheMap() {
	}

	public CacheMap(int capacity) {
		super(capacity);
	}

	public CacheMap(Map<? extends K, ? extends V> entries) {
		super(entries);
	}

	public boolean contains(Object key) {
		return containsKey(key);
	}

	/** Removes every entry for which filter.isAlive is false; returns how many went. */
	public int purgeDead(ReferenceFilter filter) {
		int removed = 0;
		for (Iterator<Map.Entry<K, V>> it = entrySet().iterator(); it.hasNext();) {
			Map.Entry<K, V> entry = it.next();
			if (!filter.isAlive(entry.getKey(), entry.getValue())) {
				it.remove();
				removed++;
			}
		}
		return removed;
	}
}
