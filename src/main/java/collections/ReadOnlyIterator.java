package collections;

import java.util.Iterator;

/**
 * An iterator that cannot remove.
 */
public abstract class ReadOnlyIterator<E> implements Iterator<E> {

	protected ReadOnlyIterator() {
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
