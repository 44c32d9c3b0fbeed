/*
 * Four priorities ranked by declaration order, with ASAP highest. Each carries a weight that
 * RequestQueue uses as a cap on outstanding downloads, and only ASAP gets a 10-second timeout.
 */
package app.piece2;

public enum Priority {
	ASAP(12), 
	USER(8),
	BACKGROUND(5), 
	HINT(3);

	public static final Priority DEFAULT = USER;
	private int weight;

	private Priority(final int weight) {
		this.weight = weight;
	}

	public final int getWeight() {
		return weight;
	}

	public final boolean isHigherThan(final Priority rhs) {
		return this.ordinal() < rhs.ordinal();
	}

	public final boolean isUrgent() {
		return (this == ASAP || this == USER);
	}

	public final boolean isAsap() {
		return (this == ASAP);
	}

	public final int getTimeoutMillis() {
		return this == ASAP ? 10_000 : 600_000;
	}
}
