/*
 * Orders two Object[] values by their element 0, using the wrapped comparator; ArrayUtils.sortRows
 * pairs it with natural ordering.
 */
package sys;

import java.util.Comparator;

/**
 * Compares two arrays by position 0.
 */
@SuppressWarnings({ "rawtypes" })
final class FirstColumnComparator implements Comparator<Object>
{

    private final Comparator comparator;

    FirstColumnComparator(final Comparator comparator)
    {
        this.comparator = comparator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final int compare(final Object o1, final Object o2)
    {
        // Either argument that is not an Object array throws ClassCastException.
        final Object first1 = ((Object[]) o1)[0];
        final Object first2 = ((Object[]) o2)[0];
        return comparator.compare(first1, first2);
    }
}
