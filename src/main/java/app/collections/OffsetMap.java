package app.collections;

import app.visitors.ObjectVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Values by long offset.
 */
public final class OffsetMap<V> {
	private final Map<Long, V> values = new HashMap<Long, V>();

	public V get(long offset) {
		return values.get(offset);
	}

	public void put(long offset, V value) {
		values.put(offset, value);
	}

	public V remove(long offset) {
		return values.remove(offset);
	}

	public boolean contains(long offset) {
		return values.containsKey(offset);
	}

	public int size() {
		return values.size();
	}

	/** Hands each value to the visitor until it returns false. */
	public void forEach(ObjectVisitor visitor) {
		for (V value : new ArrayList<V>(values.values())) {
			if (!visitor.visit(value)) {
				return;
			}
		}
	}
}
