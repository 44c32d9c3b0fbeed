package collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An empty iterator: nothing to return, nothing to remove.
 */
final class UnsupportedIterator implements Iterator<Object> {

	@Override
	public final boolean hasNext() {
		return false;
	}

	@Override
	public final Object next() {
		throw new NoSuchElementException();
	}

	@Override
	public final void remove() {
		throw new IllegalStateException();
	}
}
