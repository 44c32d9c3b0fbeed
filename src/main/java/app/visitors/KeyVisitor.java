package app.visitors;

/**
 * Told each int key in turn; returning false stops the walk.
 */
public interface KeyVisitor {

	boolean visit(int key);
}
