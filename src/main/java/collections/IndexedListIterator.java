package collections;

import java.util.NoSuchElementException;

import support.Checks;

/**
 * A list iterator over size elements that elementAt hands out by index, starting at position.
 */
abstract class IndexedListIterator<E> extends ReadOnlyListIterator<E> {
	private final int size;
	private int position;

	protected IndexedListIterator(int size, int position) {
		Checks.checkPositionIndex(position, size);
		this.size = size;
		this.position = position;
	}

	protected abstract E elementAt(int index);

	@Override
	public final boolean hasNext() {
		return position < size;
	}

	@Override
	public final E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return elementAt(position++);
	}

	@Override
	public final int nextIndex() {
		return position;
	}

	@Override
	public final boolean hasPrevious() {
		return position > 0;
	}

	@Override
	public final E previous() {
		if (!hasPrevious()) {
			throw new NoSuchElementException();
		}
		return elementAt(--position);
	}

	@Override
	public final int previousIndex() {
		return position - 1;
	}
}
