/*
 * Presents several collections as one without copying them: addAll links the given collection in
 * as a new part, and add appends to a private list part. remove does not touch the parts; it
 * records the element in a removed set that contains and ChainedIterator skip. count is kept by
 * hand, and an element found in several parts counts once per part. add, addAll and clear bump
 * modCount, which ChainedIterator checks.
 */
package app.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChainedCollection<T> implements Collection<T> {
	private int count = 0;
	int modCount = 0;
	List<Collection<? extends T>> parts = new ArrayList<Collection<? extends T>>();
	private List<T> current;
	/**
	 * Elements removed so far; null until the first remove, and while it is non-null addAll
	 * throws.
	 */
	Set<T> removed;

	@Override
	public boolean add(T t) {
		if (removed != null) {
			// Re-adding a removed element restores its count from the parts that still hold it
			// instead of appending it again, e.g. in two parts: remove gives -2 and add gives +2.
			if (removed.remove(t)) {
				int i = 0;
				for (Collection<? extends T> part : parts) {
					if (part.contains(t)) {
						i++;
					}
				}
				if (i > 0) {
					count += i;
					modCount++;
					return true; // already exists in other part, do not add
				}
			}
		}
		// A new list part is started when the last part is not our own list, e.g. after addAll, so
		// later adds come after the linked collection in order.
		if (parts.isEmpty() || parts.get(parts.size() - 1) != current) {
			// new part
			current = new ArrayList<T>();
			parts.add(current);
		}
		if (current.add(t)) {
			count++;
		}
		modCount++;
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		if (removed != null) {
			throw new UnsupportedOperationException();
		}
		parts.add(c);
		count += c.size();
		modCount++;
		return true;
	}

	@Override
	public void clear() {
		parts = new ArrayList<Collection<? extends T>>();
		removed = null;
		current = null;
		count = 0;
		modCount++;
	}

	@Override
	public boolean contains(Object o) {
		if (removed != null && removed.contains(o)) {
			return false;
		}
		if (parts != null) {
			for (Collection<? extends T> part : parts) {
				if (part.contains(o)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for (Object o : c) {
			if (!contains(o)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return count == 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<T> iterator() {
		return new ChainedIterator(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		if (removed == null) {
			removed = new HashSet<T>();
		}
		// count drops by the number of parts holding o, and the result is true only if some part
		// held it; removing the same element twice returns false.
		if (removed.add((T) o)) {
			int i = 0;
			for (Collection<? extends T> part : parts) {
				if (part.contains(o)) {
					i++;
				}
			}
			count -= i;
			return i > 0;
		}
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean changed = false;
		for (Object o : c) {
			changed |= remove(o);
		}
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return false;
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public Object[] toArray() {
		List<T> list = new ArrayList<T>(size());
		for (T o : (Collection<T>) this) {
			list.add(o);
		}
		return list.toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <X> X[] toArray(X[] a) {
		Object[] o = toArray();
		// The result has a's component type and the current length; a itself is never filled.
		X[] x = (X[]) Array.newInstance(a.getClass().getComponentType(),
				o.length);
		System.arraycopy(o, 0, x, 0, x.length);
		return x;
	}
}
