package collections;

import java.util.Collection;

final class CollectionCasts {
	private CollectionCasts() {
	}

	/** The iterable, known to be a collection, typed as one. */
	static <T> Collection<T> cast(Iterable<T> iterable) {
		return (Collection<T>) iterable;
	}
}
