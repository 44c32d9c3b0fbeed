package collections;

import java.util.ListIterator;

/**
 * A list iterator that cannot remove, set or add.
 */
public abstract class ReadOnlyListIterator<E> extends ReadOnlyIterator<E> implements ListIterator<E> {

	protected ReadOnlyListIterator() {
	}

	@Override
	public final void set(E e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void add(E e) {
		throw new UnsupportedOperationException();
	}
}
