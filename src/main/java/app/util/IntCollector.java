package app.util;

import app.visitors.KeyVisitor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of ints, in the order they were added.
 */
public final class IntCollector {
	private final Set<Integer> values;

	public IntCollector() {
		values = new LinkedHashSet<Integer>();
	}

	public IntCollector(int capacity) {
		values = new LinkedHashSet<Integer>(Math.max(16, capacity));
	}

	public void add(int value) {
		values.add(value);
	}

	/** Whether the value was there; it is gone afterwards. */
	public boolean remove(int value) {
		return values.remove(value);
	}

	public void removeAll(int[] toRemove) {
		for (int value : toRemove) {
			values.remove(value);
		}
	}

	public int size() {
		return values.size();
	}

	public void clear() {
		values.clear();
	}

	public int[] toArray() {
		int[] result = new int[values.size()];
		int i = 0;
		for (int value : values) {
			result[i++] = value;
		}
		return result;
	}

	/** Hands each value to the visitor until it returns false. */
	public void forEach(KeyVisitor visitor) {
		for (int value : toArray()) {
			if (!visitor.visit(value)) {
				return;
			}
		}
	}
}
