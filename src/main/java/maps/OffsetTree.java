package maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import visitors.TimePredicate;

/**
 * Table from long keys to long values. An absent key reads as 0.
 */
public class OffsetTree {

	private final HashMap<Long, Long> entries;

	public OffsetTree() {
		this(16);
	}

	public OffsetTree(int capacity) {
		entries = new HashMap<Long, Long>(Math.max(capacity, 1));
	}

	public final long get(long key) {
		Long v = entries.get(key);
		return v == null ? 0 : v;
	}

	/** Returns the previous value, 0 if there was none. */
	public final long put(long key, long value) {
		Long v = entries.put(key, value);
		return v == null ? 0 : v;
	}

	public final long remove(long key) {
		Long v = entries.remove(key);
		return v == null ? 0 : v;
	}

	public final boolean containsKey(long key) {
		return entries.containsKey(key);
	}

	/** Drops every entry that the predicate does not accept. */
	public final void retainIf(TimePredicate keep) {
		Iterator<Map.Entry<Long, Long>> it = entries.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Long> e = it.next();
			if (!keep.accept(e.getKey(), e.getValue())) {
				it.remove();
			}
		}
	}

	public final int size() {
		return entries.size();
	}

	public final void clear() {
		entries.clear();
	}

	@Override
	public String toString() {
		return entries.toString();
	}

	public final boolean contains(long key) {
		return entries.containsKey(key);
	}

	/** Records that offset out follows offset in. */
	public final void link(long in, long out) {
		entries.put(in, out);
	}

	/** The offset linked from this one, walking the chain as it was recorded. */
	public final long previous(long offset) {
		return get(offset);
	}
}
