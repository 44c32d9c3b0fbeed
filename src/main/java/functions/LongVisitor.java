package functions;

/**
 * Told each long value in turn; returning false stops the walk.
 */
public interface LongVisitor {

	boolean visit(long value);
}
