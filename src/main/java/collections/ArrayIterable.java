/*
 * List iterator over an array window: position i reads array[i + offset].
 */
package collections;

final class ArrayIterable extends IndexedListIterator
{
	final Object array[];
	final int offset;
	protected final Object elementAt(int i)
	{
		return array[i + offset];
	}
	ArrayIterable(int i, int j, Object array1[], int k)
	{
		super(i, j);
		array = array1;
		offset = k;
	}
}
