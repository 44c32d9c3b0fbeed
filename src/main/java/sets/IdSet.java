package sets;

import java.util.HashSet;

/**
 * Set of long ids.
 */
public class IdSet {

	private final HashSet<Long> ids;

	public IdSet(int capacity) {
		ids = new HashSet<Long>(Math.max(capacity, 1));
	}

	public final boolean add(long id) {
		return ids.add(id);
	}

	public final boolean contains(long id) {
		return ids.contains(id);
	}

	public final int size() {
		return ids.size();
	}

	public final void clear() {
		ids.clear();
	}
}
