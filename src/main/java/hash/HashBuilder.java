package hash;

/**
 * Builds a hash code from values in turn: each value's hash is mixed into the running hash.
 */
public final class HashBuilder {

	public int hash = 17;

	public HashBuilder append(Object value) {
		hash = 37 * hash + (value == null ? 0 : value.hashCode());
		return this;
	}

	public HashBuilder append(long value) {
		hash = 37 * hash + (int) (value ^ (value >>> 32));
		return this;
	}
}
