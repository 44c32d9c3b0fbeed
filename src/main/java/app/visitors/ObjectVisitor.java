package app.visitors;

/**
 * Visits the values of a collection one at a time; false stops the walk.
 */
public interface ObjectVisitor {
	boolean visit(Object object);
}
