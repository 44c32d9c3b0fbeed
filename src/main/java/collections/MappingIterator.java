package collections;

import java.util.Iterator;

import support.Checks;

/**
 * Hands out each element of the backing iterator through transform.
 */
abstract class MappingIterator<F, T> implements Iterator<T> {
	final Iterator<? extends F> backing;

	MappingIterator(Iterator<? extends F> backing) {
		this.backing = Checks.checkNotNull(backing);
	}

	abstract T transform(F from);

	@Override
	public final boolean hasNext() {
		return backing.hasNext();
	}

	@Override
	public final T next() {
		return transform(backing.next());
	}

	@Override
	public final void remove() {
		backing.remove();
	}
}
