package support;

/**
 * Argument, index and state checks that throw at once.
 */
public final class Checks {
	private Checks() {
	}

	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	public static <T> T notNull(T reference) {
		return checkNotNull(reference);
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

	/** An index of an element: 0 up to, not including, size. */
	public static int checkElementIndex(int index, int size) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		}
		return index;
	}

	/** A position between elements: 0 up to and including size. */
	public static int checkPositionIndex(int index, int size) {
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException("position " + index + ", size " + size);
		}
		return index;
	}

	public static void checkPositionIndexes(int start, int end, int size) {
		if (start < 0 || end < start || end > size) {
			throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", size " + size);
		}
	}
}
