package app.visitors;

/**
 * Told each value in turn; returning false stops the walk.
 */
public interface ObjectVisitor {

	boolean visit(Object object);
}
