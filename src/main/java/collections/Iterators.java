/*
 * Static helpers that work on iterators. contains, elementsEqual and toString consume the
 * iterators they are given. transform, arrayWithOffset and singletonIterator wrap their input
 * without reading it.
 */
package collections;

import java.util.Iterator;

import support.Checks;
import support.Equality;
import support.Joiner;
import support.Transformer;

public final class Iterators
{

	static final ReadOnlyListIterator<Object> EMPTY_ITERATOR = new EmptyListIterator();
	private static final Iterator<Object> UNSUPPORTED_ITERATOR = new UnsupportedIterator();
	
	/**
	 * Consumes the iterator up to the first match; null is matched by identity, anything else by
	 * obj.equals.
	 */
	public static boolean contains(Iterator<?> iterator, Object obj)
	{
		if (obj == null)
		{
			do
			{
				if (!iterator.hasNext())
					break;
				if (iterator.next() == null)
					return true;
			}
			while (true);
		} 
		else
		{
			while (iterator.hasNext()) 
				if (obj.equals(iterator.next())) 
					return true;
			return false;
		}
		return false;
	}

	/**
	 * Elements are compared pairwise, and the result is true only if both end together: [1, 2]
	 * against [1, 2, 3] leaves 3 unread and returns false.
	 */
	public static boolean elementsEqual(Iterator<?> iterable1, Iterator<?> iterable2)
	{
		while (iterable1.hasNext())
		{
			if (!iterable2.hasNext() || 
				!Equality.equal(iterable1.next(), iterable2.next()))
				return false;
		}
		return !iterable2.hasNext();
	}
	
	public static String toString(Iterator<?> iterator)
	{
		// Null elements print as null, so [a, null] renders as "[a, null]".
		return Joiner.on(", ").useForNull("null")
			.appendTo(new StringBuilder("["), iterator).append(']').toString();
	}
	
	/**
	 * Returns an iterator that applies {@code function} to each element of
	 * {@code fromIterator}.
	 */
	public static <F, T> Iterator<T> transform(Iterator<F> fromIterator,
		final Transformer<? super F, ? extends T> function)
	{
		Checks.checkNotNull(function);
		return new TransformedIterator(fromIterator, function);
	}
	
	static <T> ReadOnlyListIterator<T> arrayWithOffset(T array[], int i, int j,
		int k)
	{
		// j is the slice length and must be non-negative; i through i + j must lie within the
		// array.
		Checks.checkArgument(j >= 0);
		Checks.checkPositionIndexes(i, i + j, array.length);
		// The constructor takes j and k first, with i last as the array offset.
		return new ArrayIterable(j, k, array, i);
	}
	
	public static <T> ReadOnlyIterator<T> singletonIterator(T obj)
	{
		return new SingletonIterator(obj);
	}

}
