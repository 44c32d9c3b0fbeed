package app.collections;

import visitors.TimePredicate;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A long value for each long key, in key order; a missing key reads as 0. Linking an offset
 * stores the offset that follows it.
 */
public final class OffsetTree {
	private final TreeMap<Long, Long> values = new TreeMap<Long, Long>();

	public OffsetTree() {
	}

	public OffsetTree(byte version) {
	}

	public void put(long key, long value) {
		values.put(key, value);
	}

	public long get(long key) {
		Long value = values.get(key);
		return value == null ? 0 : value;
	}

	public void remove(long key) {
		values.remove(key);
	}

	public boolean contains(long key) {
		return values.containsKey(key);
	}

	public boolean containsKey(long key) {
		return values.containsKey(key);
	}

	/** Records that offset out follows offset in. */
	public void link(long in, long out) {
		values.put(in, out);
	}

	/** The offset linked from this one. */
	public long next(long offset) {
		return get(offset);
	}

	/** The offset linked from this one, walking the chain as it was recorded. */
	public long previous(long offset) {
		return get(offset);
	}

	/** Keeps the entries that the predicate accepts and drops the others. */
	public void removeIf(TimePredicate keep) {
		for (Iterator<Map.Entry<Long, Long>> it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Long, Long> entry = it.next();
			if (!keep.accept(entry.getKey(), entry.getValue())) {
				it.remove();
			}
		}
	}

	public int size() {
		return values.size();
	}

	public void clear() {
		values.clear();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
