/*
 * Array helpers that keep the runtime component type of the arrays they are given.
 */
package collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class ObjectArrays
{

	public static <T> T[] newArray(T obj[], int i)
	{
		// Uses the component type of the given array, so a String[] argument yields a new String[]
		// of length i.
		return (T[]) (Object[]) Array.newInstance(
			obj.getClass().getComponentType(), i);
	}
	
	static final Object EMPTY[] = new Object[0];
	
	static <T> T[] copyOf(T obj[], int i)
	{
		Object obj1[] = newArray(obj, i);
		// Truncates or pads: copying a length-3 array to length 5 copies 3 elements and leaves two
		// nulls.
		int j = Math.min(obj.length, i);
		System.arraycopy(obj, 0, obj1, 0, j);
		return (T[]) obj1;
	}
	
	static <T> T[] toArray(Collection<?> collection, T aobj[])
	{
		int i = collection.size();
		// Too small an array is replaced by a new one of exactly the collection's size.
		if (aobj.length < i)
			aobj = newArray(aobj, i);
		fillArray((Iterable) collection, aobj);
		// A larger array gets null right after the last element: size 2 into length 4 sets index 2
		// and leaves index 3 untouched.
		if (aobj.length > i)
			aobj[i] = null;
		return aobj;
	}
	
	static Object[] toArray(Collection<?> collection)
	{
		Object aobj[] = new Object[collection.size()];
		return fillArray((Iterable) collection, aobj);
	}
	
	private static Object[] fillArray(Iterable<?> elements, Object array[])
	{
		int i = 0;
		Object obj;
        // Writes sequentially from index 0, so the array must be at least as long as the iterable.
        for (Iterator<?> iterator = elements.iterator(); 
        	iterator.hasNext(); 
        	array[i++] = obj)
            obj = iterator.next();
		return array;
	}
	
	static Object checkNotNull(Object obj, int i)
	{
		// The message names the offending index.
		if (obj == null)
			throw new NullPointerException((new StringBuilder())
					.append("at index ").append(i).toString());
		else 
			return obj;
	}


}
