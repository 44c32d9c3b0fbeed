/*
 * Iterator wrapper whose transform hook applies the given transformer to each source element; no
 * result is stored.
 */
package collections;

import java.util.Iterator;

import support.Transformer;

final class TransformedIterator extends MappingIterator
{
	final Transformer function;
	final Object transform(Object obj)
	{
		return function.apply(obj);
	}
	TransformedIterator(Iterator iterator, Transformer transformer)
	{
		super(iterator);
		function = transformer;
	}
}
