package collections;

import java.util.Comparator;

/**
 * A comparator that knows its reverse.
 */
public abstract class BaseOrdering<T> implements Comparator<T> {

	protected BaseOrdering() {
	}

	public abstract BaseOrdering reverse();
}
