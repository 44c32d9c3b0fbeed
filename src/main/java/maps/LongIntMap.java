package maps;

import java.util.HashMap;
import java.util.Map;

import visitors.EntryVisitor;

/**
 * Table from long keys to int values. An absent key reads as 0.
 */
public class LongIntMap {

	private final HashMap<Long, Integer> entries;

	public LongIntMap(int capacity) {
		entries = new HashMap<Long, Integer>(Math.max(capacity, 1));
	}

	public final int get(long key) {
		Integer v = entries.get(key);
		return v == null ? 0 : v;
	}

	/** Returns the previous value, 0 if there was none. */
	public final int put(long key, int value) {
		Integer v = entries.put(key, value);
		return v == null ? 0 : v;
	}

	public final int size() {
		return entries.size();
	}

	/** Visits the entries until the visitor returns false; returns whether all were visited. */
	public final boolean forEach(EntryVisitor visitor) {
		for (Map.Entry<Long, Integer> e : entries.entrySet()) {
			if (!visitor.visit(e.getKey(), e.getValue())) {
				return false;
			}
		}
		return true;
	}
}
