package visitors;

/**
 * Tests one entry of a long-to-long table.
 */
public interface TimePredicate {
	boolean accept(long key, long value);
}
