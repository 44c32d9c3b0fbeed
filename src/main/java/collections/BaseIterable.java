package collections;

/**
 * An iterable that prints its elements like a list.
 */
abstract class BaseIterable<E> implements Iterable<E> {

	@Override
	public String toString() {
		return Iterators.toString(iterator());
	}
}
