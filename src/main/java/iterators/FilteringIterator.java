package iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over a subset of all the elements of another iterator. Remove is not implemented.
 */
public abstract class FilteringIterator<E> implements Iterator<E> {
	/**
	 * Set once; the source is read ahead by one element, from the first hasNext or next on, so a
	 * subclass's own fields are set before accept runs.
	 */
	private Iterator<E> source;
	/**
	 * Holds the element next() will return. Null means the source is exhausted, so the source must
	 * not yield null elements.
	 */
	private E next;
	private boolean started;

	public FilteringIterator(Iterator<E> source) {
		this.source = source;
	}

	private E advance() {
		while (source.hasNext()) {
			E n = source.next();
			assert n != null;
			if (accept(n)) return n;
		}
		return null;
	}

	protected abstract boolean accept(E n);

	@Override
	public final boolean hasNext() {
		if (!started) {
			started = true;
			next = advance();
		}
		return next != null;
	}

	@Override
	public final E next() {
		try {
			if (!hasNext()) throw new NoSuchElementException();
			return next;
		} finally {
			// Runs after the return value is fixed, so the caller gets the old element while the
			// lookahead moves on. It also runs when NoSuchElementException is thrown.
			next = advance();
		}
	}

	@Override
	public final void remove() {
		throw new RuntimeException("Remove not supported");
	}

}
