package sys;

import java.util.Comparator;

/**
 * Compares objects by their natural ordering.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class NaturalOrderComparator implements Comparator
{
    @Override
    public final int compare(Object o1, Object o2)
    {
        // o1 must be Comparable with o2's type, or this throws.
        return ((Comparable) o1).compareTo(o2);
    }
}
