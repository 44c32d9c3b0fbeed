/*
 * Maps each key to a HashSet of values, created on the first put for that key, so a value repeated
 * under one key is kept once and put then returns false. get and removeAll give an empty list for
 * unknown keys. Most methods synchronize on this instance; iterator and isEmpty do not.
 */
package app.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class MultiValueMap<K, V> implements Iterable<Map.Entry<K, Collection<V>>> {
	
	private final Map<K, Collection<V>> map;
	
	public MultiValueMap() {
		this.map = new HashMap<K, Collection<V>>();
	}
	
	public final synchronized boolean put(K key, V value) {
		Collection<V> coll = map.get(key);
		if(coll == null) {
			coll = new HashSet<V>();
			map.put(key, coll);
		}
		return coll.add(value);
	}
	
	public final synchronized Collection<V> get(K key) {
		Collection<V> coll = map.get(key);
		// The stored set itself is returned, so changes to it change the map.
		return coll == null ? Collections.<V>emptyList() : coll;
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public final Iterator<Map.Entry<K, Collection<V>>> iterator() {
		return map.entrySet().iterator();
	}
	
	public final synchronized void clear() {
		map.clear();
	}
	
	public final synchronized Collection<V> removeAll(K key) {
		Collection<V> coll = map.remove(key);
		return coll == null ? Collections.<V>emptyList() : coll;
	}
	
	public final boolean isEmpty() {
		return map.isEmpty();
	}

}
