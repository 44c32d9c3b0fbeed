/*
 * Read-only ListIterator over a ChildList, reading elements at the list's offset plus the cursor.
 * Every call except the three mutators first runs array.checkModCount. add, set and remove always
 * throw UnsupportedOperationException.
 */
package tree;

import java.util.ListIterator;

final class ArrayListIterator implements ListIterator
{
	final ChildList array;
	int cursor = 0;

	public final void add(Object obj)
	{
		throw new UnsupportedOperationException();
	}

	public final Object next()
	{
		array.checkModCount();
		// The cursor advances after the read; next does not compare it with count, so callers
		// check hasNext first.
		return array.elements[array.offset + cursor++];
	}

	public final Object previous()
	{
		array.checkModCount();
		return array.elements[array.offset + --cursor];
	}

	public final void set(Object obj)
	{
		throw new UnsupportedOperationException();
	}

	ArrayListIterator(ChildList array, int cursor)
	{
		this.array = array;
		this.cursor = cursor;
	}

	public final boolean hasNext()
	{
		array.checkModCount();
		return cursor < array.count;
	}

	public final void remove()
	{
		throw new UnsupportedOperationException();
	}

	public final boolean hasPrevious()
	{
		array.checkModCount();
		return cursor > 0;
	}

	public final int nextIndex()
	{
		array.checkModCount();
		return cursor;
	}

	public final int previousIndex()
	{
		array.checkModCount();
		return cursor - 1;
	}
}
