/*
 * Lazily mapped view of an iterable: each iterator call starts a fresh source iteration wrapped
 * with the transformer, so later source changes show through and nothing is cached.
 */
package collections;

import java.util.Iterator;

import support.Transformer;

final class TransformedIterable extends BaseIterable
{

	final Iterable source;
	final Transformer function;
	public final Iterator iterator()
	{
		return Iterators.transform(source.iterator(), function);
	}
	TransformedIterable(Iterable iterable, Transformer transformer)
	{
		source = iterable;
		function = transformer;
	}
}
