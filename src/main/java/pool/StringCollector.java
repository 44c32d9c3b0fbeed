package pool;

import java.util.TreeMap;
import procedures.EntryVisitor;

final class StringCollector implements EntryVisitor {

    final OverdueQueue owner;
    private final TreeMap sorted;

    StringCollector(OverdueQueue owner, TreeMap sorted) {
        this.owner = owner;
        this.sorted = sorted;
    }

    /**
     * Keyed by count alone, so a later description with the same count replaces the earlier one in
     * the summary.
     */
    @Override
    public final boolean visit(Object key, int count) {
        String s = (String) key;
        // negated count so that the most frequent entries come first
        sorted.put(-count, s);

        return true;
    }
}
