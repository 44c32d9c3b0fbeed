package visitors;

/**
 * Decides on one entry of a long-to-time table.
 */
public interface TimePredicate {

	boolean accept(long pointer, long timestamp);
}
