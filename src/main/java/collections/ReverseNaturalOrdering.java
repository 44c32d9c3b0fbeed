package collections;

import java.io.Serializable;

final class ReverseNaturalOrdering extends BaseOrdering implements Serializable {
	static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

	private ReverseNaturalOrdering() {
	}

	@Override
	public final int compare(Object left, Object right) {
		return NaturalOrdering.INSTANCE.compare(right, left);
	}

	@Override
	public final BaseOrdering reverse() {
		return NaturalOrdering.INSTANCE;
	}

	@Override
	public final String toString() {
		return "Ordering.natural().reverse()";
	}
}
