package collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by int key.
 */
public class IntKeyMap<V> {
	private final Map<Integer, V> values = new HashMap<Integer, V>();

	public synchronized V get(int key) {
		return values.get(key);
	}

	public synchronized void put(int key, V value) {
		values.put(key, value);
	}

	/** Removes the value of the key and returns it, or null when there was none. */
	public synchronized V find(int key) {
		return values.remove(key);
	}

	/** The keys, in no particular order. */
	public synchronized int[] keys() {
		int[] keys = new int[values.size()];
		int i = 0;
		for (int key : values.keySet()) {
			keys[i++] = key;
		}
		return keys;
	}

	public synchronized void clear() {
		values.clear();
	}
}
