package visitors;

/**
 * Visits one entry of a long-to-int table; returning false ends the visit.
 */
public interface EntryVisitor {
	boolean visit(long key, int value);
}
