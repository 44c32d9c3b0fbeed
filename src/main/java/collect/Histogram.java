package collect;

import procedures.EntryVisitor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts per key: each key holds an int that callers set, add to or read.
 */
public final class Histogram<K> {

	private final LinkedHashMap<K, int[]> counts;

	public Histogram() {
		counts = new LinkedHashMap<K, int[]>();
	}

	public Histogram(int capacity) {
		counts = new LinkedHashMap<K, int[]>(capacity);
	}

	public boolean contains(K key) {
		return counts.containsKey(key);
	}

	/** The count of key, 0 when it has none. */
	public int get(K key) {
		int[] count = counts.get(key);
		return count == null ? 0 : count[0];
	}

	public int count(K key) {
		return get(key);
	}

	public void put(K key, int value) {
		counts.put(key, new int[] { value });
	}

	/** Adds adjust to the count of key, or sets it to initial when key has none; returns the new count. */
	public int add(K key, int adjust, int initial) {
		int[] count = counts.get(key);
		if (count == null) {
			counts.put(key, new int[] { initial });
			return initial;
		}
		count[0] += adjust;
		return count[0];
	}

	public int size() {
		return counts.size();
	}

	/** The keys in the order they came, in array when it is large enough. */
	public K[] fillArray(K[] array) {
		return counts.keySet().toArray(array);
	}

	/** Hands each key and count to visitor until it returns false; false if it stopped early. */
	public boolean forEachEntry(EntryVisitor visitor) {
		for (Iterator<Map.Entry<K, int[]>> it = counts.entrySet().iterator(); it.hasNext();) {
			Map.Entry<K, int[]> entry = it.next();
			if (!visitor.visit(entry.getKey(), entry.getValue()[0])) {
				return false;
			}
		}
		return true;
	}

	public boolean accept(EntryVisitor visitor) {
		return forEachEntry(visitor);
	}
}
