package collections;

import support.Checks;

/**
 * A list whose elements are fixed when it is made.
 */
public final class ImmutableList<E> extends BaseImmutableList<E> {
	private final Object[] elements;

	private ImmutableList(Object[] elements) {
		this.elements = elements;
	}

	public static <E> ImmutableList<E> copyOf(Iterable<? extends E> elements) {
		if (elements instanceof ImmutableList) {
			return (ImmutableList<E>) elements;
		}
		Object[] array = Lists.newArrayList(elements).toArray();
		for (int i = 0; i < array.length; i++) {
			ObjectArrays.checkNotNull(array[i], i);
		}
		return new ImmutableList<E>(array);
	}

	@Override
	public E get(int index) {
		Checks.checkElementIndex(index, elements.length);
		return (E) elements[index];
	}

	@Override
	public int size() {
		return elements.length;
	}
}
