/*
 * Iterator that yields one value, which may be null, then ends.
 */
package collections;

import java.util.NoSuchElementException;

final class SingletonIterator extends ReadOnlyIterator
{
	public final boolean hasNext()
	{
		return !done;
	}
	public final Object next()
	{
		// A second next throws rather than returning the value again.
		if (done)
			throw new NoSuchElementException();
		done = true;
		return value;
	}
	
	boolean done;
	final Object value;
	
	SingletonIterator(Object obj)
	{
		value = obj;
	}
}
