package collections;

import support.Transformer;

/**
 * Per class, the values that the builder's filter lets through.
 */
public final class ClassCache<T> {
	private final Transformer filter;

	private ClassCache(Transformer filter) {
		this.filter = filter;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Transformer filter;

		Builder() {
		}

		public Builder filter(Transformer filter) {
			this.filter = filter;
			return this;
		}

		public <T> ClassCache<T> build() {
			return new ClassCache<T>(filter);
		}
	}
}
