package app.collections;

import app.visitors.LongEntryVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Long values by int key, for maps too large or values too big for SmallIntMap.
 */
public final class LargeIntMap {
	private final Map<Integer, Long> values;

	public LargeIntMap(int capacity) {
		values = new HashMap<Integer, Long>(Math.max(16, capacity * 4 / 3 + 1));
	}

	public void put(int key, long value) {
		values.put(key, value);
	}

	public boolean contains(int key) {
		return values.containsKey(key);
	}

	/** The key's value; -1 when missing. */
	public long get(int key) {
		Long value = values.get(key);
		return value == null ? -1 : value;
	}

	public void remove(int key) {
		values.remove(key);
	}

	public int size() {
		return values.size();
	}

	public int[] keys() {
		int[] keys = new int[values.size()];
		int i = 0;
		for (int key : values.keySet()) {
			keys[i++] = key;
		}
		return keys;
	}

	/** Hands each entry to the visitor until it returns false. */
	public void forEach(LongEntryVisitor visitor) {
		for (Map.Entry<Integer, Long> entry : values.entrySet()) {
			if (!visitor.visit(entry.getKey(), entry.getValue())) {
				return;
			}
		}
	}
}
