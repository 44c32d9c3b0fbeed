package app.collections;

import app.visitors.IntEntryVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Int values by int key, sized for a given capacity.
 */
public final class SmallIntMap {
	private final int capacity;
	private final Map<Integer, Integer> values;

	public SmallIntMap(int capacity) {
		this.capacity = capacity;
		values = new HashMap<Integer, Integer>(Math.max(16, capacity * 4 / 3 + 1));
	}

	public void put(int key, int value) {
		values.put(key, value);
	}

	public boolean contains(int key) {
		return values.containsKey(key);
	}

	/** The key's value; -1 when missing. */
	public int get(int key) {
		Integer value = values.get(key);
		return value == null ? -1 : value;
	}

	public void remove(int key) {
		values.remove(key);
	}

	public int size() {
		return values.size();
	}

	public int capacity() {
		return capacity;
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
	public void forEach(IntEntryVisitor visitor) {
		for (Map.Entry<Integer, Integer> entry : values.entrySet()) {
			if (!visitor.visit(entry.getKey(), entry.getValue())) {
				return;
			}
		}
	}
}
