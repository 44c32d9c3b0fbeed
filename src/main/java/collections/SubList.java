/*
 * Immutable view of a contiguous range of a backing list, defined by a start offset and a size;
 * every index is shifted by the offset before it reaches the backing list.
 */
package collections;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import support.Checks;

final class SubList extends BaseImmutableList
{

	final BaseImmutableList backing;
	final transient int offset;
	final transient int size;
	public final Iterator iterator()
	{
		return super.newIterator();
	}
	public final ListIterator listIterator()
	{
		return super.newListIterator();
	}
	public final ListIterator listIterator(int i)
	{
		return super.newListIteratorAt(i);
	}
	public final List subList(int i, int j)
	{
		return subListRange(i, j);
	}
	public final int size()
	{
		return size;
	}
	public final Object get(int i)
	{
		// Checked against this view's size, not the backing list's. With offset 2, get(0) returns
		// backing.get(2).
		Checks.checkElementIndex(i, size);
		return backing.get(i + offset);
	}
	public final BaseImmutableList subListRange(int i, int j)
	{
		Checks.checkPositionIndexes(i, j, size);
		// Nested ranges are shifted and taken straight from the backing list, so views never chain
		// through each other.
		return backing.subListRange(i + offset, j + offset);
	}
	final boolean isPartialView()
	{
		return true;
	}
	SubList(BaseImmutableList list, int i, int j)
	{
		backing = list;
		offset = i;
		size = j;
	}
}
