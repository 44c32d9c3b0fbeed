package app.visitors;

/**
 * Told each int key and int value in turn; returning false stops the walk.
 */
public interface IntEntryVisitor {

	boolean visit(int key, int value);
}
