package collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by short key.
 */
public final class ShortMap<V> {
	private final Map<Short, V> values = new HashMap<Short, V>();

	public ShortMap(byte version) {
	}

	public V get(short key) {
		return values.get(key);
	}

	public void put(short key, V value) {
		values.put(key, value);
	}
}
