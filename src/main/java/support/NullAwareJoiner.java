/*
 * Joiner variant that writes nullText for null parts and hands other parts to the delegate; a
 * second useForNull call always throws.
 */
package support;

final class NullAwareJoiner extends Joiner {
	final Joiner delegate;
	final String nullText;

	NullAwareJoiner(Joiner delegate, Joiner prototype, String nullText) 
	{
		super(prototype);
		this.delegate = delegate;
		this.nullText = nullText;
	}

	@Override CharSequence toCharSequence(Object part) 
	{
		return part == null ? nullText : delegate.toCharSequence(part);
	}

	@Override
	public final Joiner useForNull(String nullText) {
		Checks.notNull(nullText);
		throw new UnsupportedOperationException("already specified useForNull");
	}
}
