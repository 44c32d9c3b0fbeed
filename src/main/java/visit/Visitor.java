package visit;

/**
 * Takes items with a weight, one at a time; false stops the caller.
 */
public interface Visitor<T> {
	boolean add(T item, int weight);
}
