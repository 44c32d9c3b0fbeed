package app.visitors;

/**
 * Told each int key and long value in turn; returning false stops the walk.
 */
public interface LongEntryVisitor {

	boolean visit(int key, long value);
}
