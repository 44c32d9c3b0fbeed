/*
 * Wraps an iterator of submitter keys so that accept rejects any key in the owner's excluded set,
 * read at each call, so exclusions added during iteration also apply.
 */
package clearance2;

import app.access.ElementKey;
import iterators.FilteringIterator;

import java.util.Iterator;

final class FilteredKeyIterator extends FilteringIterator
{
    final GroupClearances owner;

    FilteredKeyIterator(GroupClearances owner, Iterator it)
    {
        super(it);
        this.owner = owner;
    }

    protected final boolean accept(Object o )
    {
        ElementKey key = (ElementKey) o;
        return !owner.excluded.contains(key);
    }
}
