package collections;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.ListIterator;

import support.Checks;

/**
 * A list that cannot change; views of a range share its elements.
 */
public abstract class BaseImmutableList<E> extends AbstractList<E> {

	protected BaseImmutableList() {
	}

	final Iterator<E> newIterator() {
		return newListIteratorAt(0);
	}

	final ListIterator<E> newListIterator() {
		return newListIteratorAt(0);
	}

	final ListIterator<E> newListIteratorAt(int index) {
		return new IndexedListIterator<E>(size(), index) {
			@Override
			protected E elementAt(int i) {
				return get(i);
			}
		};
	}

	@Override
	public Iterator<E> iterator() {
		return newIterator();
	}

	@Override
	public ListIterator<E> listIterator() {
		return newListIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return newListIteratorAt(index);
	}

	/** The elements from start up to, not including, end, as a view. */
	public BaseImmutableList<E> subListRange(int start, int end) {
		Checks.checkPositionIndexes(start, end, size());
		if (start == 0 && end == size()) {
			return this;
		}
		return new SubList(this, start, end - start);
	}

	@Override
	public java.util.List<E> subList(int start, int end) {
		return subListRange(start, end);
	}
}
