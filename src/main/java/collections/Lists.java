/*
 * Factory helpers that build ArrayLists from iterables or with a checked initial capacity.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import support.Checks;

public final class Lists
{
	public static <E> ArrayList<E> newArrayList(Iterable<? extends E> elements)
	{
		Checks.checkNotNull(elements);
		// Collections are copied in one step through ArrayList's collection constructor; other
		// iterables are drained element by element.
		return (elements instanceof Collection) ? 
			new ArrayList<>(
				CollectionCasts.cast(elements)) :
			fromIterator(elements.iterator());
	}
	
	private static <E> ArrayList<E> fromIterator(Iterator<? extends E> iterator)
	{
		Checks.checkNotNull(iterator);
		ArrayList<E> arraylist = new ArrayList<>();
		while (iterator.hasNext())
			arraylist.add(iterator.next());
		return arraylist;
	}
	
	public static <E> ArrayList<E> newArrayListWithCapacity(int i)
	{
		// A negative capacity fails in checkArgument before ArrayList sees it.
		Checks.checkArgument(i >= 0);
		return new ArrayList<>(i);
	}
}
