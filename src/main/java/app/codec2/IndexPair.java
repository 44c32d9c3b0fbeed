package app.codec2;

/**
 * Two values that belong together.
 */
public final class IndexPair<A, B> {
	public final A first;
	public final B second;

	public IndexPair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IndexPair)) {
			return false;
		}
		IndexPair<?, ?> other = (IndexPair<?, ?>) o;
		return ValueUtils.equal(first, other.first) && ValueUtils.equal(second, other.second);
	}

	@Override
	public int hashCode() {
		return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
