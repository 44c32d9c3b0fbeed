/*
 * Single shared comparator that orders objects by their own compareTo and rejects nulls; reverse
 * returns the matching reverse ordering.
 */
package collections;

import java.io.Serializable;

import support.Checks;

final class NaturalOrdering extends BaseOrdering implements Serializable
{
	
	public final int compare(Object obj, Object obj1)
	{
		// A non-Comparable argument fails on these casts before the null checks run.
		Comparable comparable = (Comparable) obj;
		Comparable comparable1 = (Comparable) obj1;
		Checks.checkNotNull(comparable);
		Checks.checkNotNull(comparable1);
		// Identical references compare as 0 without calling compareTo.
		return comparable == comparable1 ? 0 : comparable.compareTo(comparable1);
	}
	public final BaseOrdering reverse()
	{
		return ReverseNaturalOrdering.INSTANCE;
	}
	public final String toString()
	{
		return "Ordering.natural()";
	}
	
	static final NaturalOrdering INSTANCE = new NaturalOrdering();
	
	private NaturalOrdering()
	{
	}
}
