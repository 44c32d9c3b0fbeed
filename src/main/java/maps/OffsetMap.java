package maps;

import java.util.HashMap;

/**
 * Table from long keys to objects.
 */
public class OffsetMap<V> {

	private final HashMap<Long, V> entries = new HashMap<Long, V>();

	public final V get(long key) {
		return entries.get(key);
	}

	public final V put(long key, V value) {
		return entries.put(key, value);
	}
}
