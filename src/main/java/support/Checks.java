package support;

/**
 * Argument, state and index checks that throw at once when a caller breaks its contract.
 */
public class Checks {

	protected Checks() {
	}

	public static <T> T notNull(T reference) {
		return checkNotNull(reference);
	}

	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	public static void checkArgument(boolean expression, Object message) {
		if (!expression) {
			throw new IllegalArgumentException(String.valueOf(message));
		}
	}

	public static void checkState(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}

	/** An index into a list or array of the given size: 0 &lt;= index &lt; size. */
	public static int checkElementIndex(int index, int size) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		}
		return index;
	}

	/** A range [start, end) of a list or array of the given size: 0 &lt;= start &lt;= end &lt;= size. */
	public static void checkPositionIndexes(int start, int end, int size) {
		if (start < 0 || end < start || end > size) {
			throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", size " + size);
		}
	}
}
