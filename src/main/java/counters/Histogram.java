package counters;

import procedures.EntryVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * An int count for each key.
 */
public final class Histogram<K> {
	private final Map<K, Integer> counts;

	public Histogram() {
		counts = new HashMap<K, Integer>();
	}

	public Histogram(int capacity) {
		counts = new HashMap<K, Integer>(Math.max(16, capacity * 4 / 3 + 1));
	}

	/** Adds amount to the key's count, or sets it to initial when the key is new. */
	public void add(K key, int amount, int initial) {
		Integer count = counts.get(key);
		counts.put(key, count == null ? initial : count + amount);
	}

	public void put(K key, int count) {
		counts.put(key, count);
	}

	public boolean contains(K key) {
		return counts.containsKey(key);
	}

	/** The key's count; 0 when it has none. */
	public int get(K key) {
		Integer count = counts.get(key);
		return count == null ? 0 : count;
	}

	public int count(K key) {
		return get(key);
	}

	public int size() {
		return counts.size();
	}

	/** The keys in the given array, which must hold size() elements. */
	public K[] fillArray(K[] keys) {
		return counts.keySet().toArray(keys);
	}

	/** Hands each key and count to the visitor until it returns false. */
	public void forEachEntry(EntryVisitor visitor) {
		for (Map.Entry<K, Integer> entry : counts.entrySet()) {
			if (!visitor.visit(entry.getKey(), entry.getValue())) {
				return;
			}
		}
	}

	public void accept(EntryVisitor visitor) {
		forEachEntry(visitor);
	}
}
