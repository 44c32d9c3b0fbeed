package procedures;

/**
 * Told each key and its count in turn; returning false stops the walk.
 */
public interface EntryVisitor {

	boolean visit(Object key, int value);
}
