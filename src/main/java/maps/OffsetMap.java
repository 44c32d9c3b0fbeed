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

	public final V remove(long key) {
		return entries.remove(key);
	}

	public final boolean contains(long key) {
		return entries.containsKey(key);
	}

	public final int size() {
		return entries.size();
	}

	/** Hands each value to the visitor until it returns false. */
	public final void forEach(app.visitors.ObjectVisitor visitor) {
		for (V value : new java.util.ArrayList<V>(entries.values())) {
			if (!visitor.visit(value)) {
				return;
			}
		}
	}
}
