package tree;

import app.access.ElementKey;
import app.access.FlaggedElementKey;
import messaging.delivery.Delivery;
import sys.ArrayUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A read-only view of the children of a child array. The list does not
 * support removal, nor addition of elements, and throws a
 * ConcurrentModificationException when the underlying array was modified.
 * <code>Note</code> this list is NOT thread-safe.
 */
public class ChildList implements List {

	final FlaggedElementKey[] elements;
	final int offset;
	private final int expectedModCount;
	private final ChildArray owner;
	/**
	 * The number of visible elements, starting at offset.
	 */
	transient int count = -1;

	@Override
	public void add(int index, Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean add(Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object get(int index) {
		return childAt(index);
	}

	@Override
	public Object remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object set(int index, Object object) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates a list containing the current set of children, filtered.
	 *
	 * @param parent  the owner
	 * @param filter  a filter, if any
	 * @param invalid include flagged elements
	 * @param codes   value codes for elements to include
	 */
	public ChildList(ChildArray parent, Delivery filter,
					 boolean invalid, byte... codes) {
		this.owner = parent;
		expectedModCount = parent.getModCount();
		if (invalid && ((codes == null) || (codes.length == 0)) &&
				(filter == null)) {
			// Shares the parent's current array without copying; a later structural change raises
			// the mod count, after which checked access throws.
			elements = parent.getChildren();
			count = Math.min(Integer.MAX_VALUE, elements.length);
		} else {
			FlaggedElementKey[] list = parent.getChildren();
			int max = Math.min(Integer.MAX_VALUE, list.length);
			ArrayList<FlaggedElementKey> sublist = new
					ArrayList<FlaggedElementKey>(max);
			count = 0;
			for (FlaggedElementKey elm : list) {
				// Empty slots left by clearAt are kept whatever the flag, codes or filter.
				if (elm == null) {
					if (count < Integer.MAX_VALUE) {
						sublist.add(elm);
						count++;
					}
				} else if ((invalid || !elm.isFlagSet()) &&
						((codes == null) || (codes.length == 0) ||
								ArrayUtils.containsByte(codes,
										elm.getTypeCode())) && ((filter == null) ||
						filter.accepts(elm))) {
					if (count < Integer.MAX_VALUE) {
						sublist.add(elm);
						count++;
					}
				}
			}
			elements = sublist.toArray(new FlaggedElementKey[count]);
		}
		offset = 0;
	}

	/**
	 * @param parent the owner
	 * @param source the elements to view
	 * @param offs   the start offset
	 * @param count  the end position (not included)
	 */
	private ChildList(ChildArray parent, FlaggedElementKey[] source,
					  int offs, int count) {
		owner = parent;
		elements = source;
		expectedModCount = parent.getModCount();
		offset = offs;
		// Stores the length, not the end; for example, start 2 and end 5 give offset 2 and count
		// 3.
		this.count = count - offs;
	}

	/**
	 * Check if the modification count is the same in the parent array.
	 */
	final void checkModCount() {
		// The view is bound to the mod count at creation; any counted change to the parent
		// afterwards makes every checked access throw.
		if (expectedModCount != owner.getModCount()) {
			throw new ConcurrentModificationException();
		}
	}

	/** Not supported. */
	@Override
	public boolean addAll(Collection collection) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean addAll(int i, Collection collection) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean remove(Object object) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public boolean removeAll(Collection collection) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean retainAll(Collection collection) {
		throw new UnsupportedOperationException();
	}

	/** @see List#size() */
	@Override
	public int size() {
		checkModCount();
		return count;
	}

	/** @see List#toArray() */
	@Override
	public Object[] toArray() {
		Object[] dest = new Object[count];
		System.arraycopy(elements, offset, dest, 0, count);
		return dest;
	}

	/** @see List#toArray(Object[]) */
	@Override
	public Object[] toArray(Object[] array) {
		Object[] dest = (array.length >= count) ? array :
				(Object[]) Array.newInstance(array.getClass().getComponentType(),
						count);
		System.arraycopy(elements, offset, dest, 0, count);
		// A null after the last copied element, when the array has room, marks the end as
		// List.toArray requires.
		if (array.length > count)
			array[count] = null;
		return dest;
	}

	/** Not supported. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object element) {
		return indexOf(element) >= 0;
	}

	/**
	 * Does the list include all the listed elements?
	 *
	 * @param collection the collection to compare with
	 * @return true if all of the elements are present
	 */
	@Override
	public boolean containsAll(Collection collection) {
		for (Object obj : collection) {
			if (!contains(obj))
				return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	private ElementKey childAt(int index) {
		checkModCount();
		return elements[offset + index];
	}

	/**
	 * Locate the index of a list element. A null object matches a null
	 * element.
	 */
	@Override
	public int indexOf(Object obj) {
		checkModCount();
		for (int i = 0; i < count; i++) {
			FlaggedElementKey e = elements[offset + i];
			// The argument's equals decides the match; the result is relative to offset.
			if (obj == null ? e == null : obj.equals(e)) {
				return i;
			}
		}
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public int lastIndexOf(Object obj) {
		checkModCount();
		for (int i = count - 1; i >= 0; i--) {
			FlaggedElementKey e = elements[offset + i];
			if (obj == null ? e == null : obj.equals(e)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return true if the list contains no elements
	 * @see List#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		checkModCount();
		return count == 0;
	}

	/**
	 * Create a new iterator over this list.
	 *
	 * @return the new iterator object
	 */
	@Override
	public Iterator<ElementKey> iterator() {
		return new ArrayListIterator(this, 0);
	}

	/**
	 * Get a list iterator over this list.
	 *
	 * @return the new iterator
	 */
	@Override
	public ListIterator<ElementKey> listIterator() {
		return new ArrayListIterator(this, 0);
	}

	/**
	 * Get a list iterator over this list, starting at the index specified.
	 *
	 * @param index the start index of this iterator
	 * @return the new iterator
	 */
	@Override
	public ListIterator<ElementKey> listIterator(int index) {
		return new ArrayListIterator(this, index);
	}

	/**
	 * Use the current list as a basis to make a sublist view.
	 *
	 * @param start the start offset
	 * @param end   the end position (not included)
	 * @return a subpart view of the list
	 */
	@Override
	public List<ElementKey> subList(int start, int end) {
		// Bounds are checked against this view's count.
		if (start < 0 || end > count || start > end)
			throw new IndexOutOfBoundsException();
		ChildList listSnap = new ChildList(owner, elements, offset + start,
				offset + end);
		return listSnap;
	}

	/**
	 * Make a hash code based on the current content.
	 */
	public int hashCode() {
		return Arrays.asList(elements).subList(offset, offset + count).hashCode();
	}

	/**
	 * Test this list against another list. A child element is allowed to be
	 * null.
	 *
	 * @param object the object to compare
	 * @return true if the lists are equal
	 */
	public boolean equals(Object object) {
		assert (object instanceof List);
		List list = (List) object;
		// Each size call also checks the mod count, so a parent change during the comparison
		// throws.
		if (size() == list.size()) {
			for (int n = 0; n < size(); n++) {
				ElementKey k1 = childAt(n);
				Object k2 = list.get(n);
				if ((k1 == null) && (k2 != null))
					return false;
				// A null child matches only a null element in the other list.
				if (!((k1 == null) || k1.equals(k2)))
					return false;
			}
			return true;
		}
		return false;
	}
}
