/*
 * Joins the string forms of iterated parts with a fixed separator; useForNull returns a
 * NullAwareJoiner that substitutes text for null parts.
 */
package support;

import java.io.IOException;
import java.util.Iterator;

/**
 * Replacement of guava Joiner
 */

public class Joiner
{
	public static Joiner on(String  separator)
	{
		return new Joiner(separator) ;
	}
	private final String separator ;

	private  Joiner(String separator)
	{
		this.separator = Checks.notNull(separator);
	}

	Joiner(Joiner prototype) {
		this.separator = prototype.separator;
	}

	public final StringBuilder appendTo(StringBuilder builder, Iterator<?> parts) {

		try {
			Checks.notNull(builder);
			// An empty iterator leaves the builder unchanged; otherwise the separator goes only
			// between parts, so a, 1, b with ", " gives "a, 1, b".
			if (parts.hasNext()) 
			{
				((Appendable) builder).append(toCharSequence(parts.next()));
				while (parts.hasNext()) {
					((Appendable) builder).append(separator);
					((Appendable) builder).append(toCharSequence(parts.next()));
				}
			}
			return builder;
		}
		catch(IOException ex)
		{
			// Appendable.append declares IOException, which a StringBuilder does not throw, so it
			// is only rethrown as an error.
			throw new AssertionError(ex);
		}
	}

	public Joiner useForNull(String nullText) 
	{
		Checks.notNull(nullText);
		return new NullAwareJoiner(this, this, nullText);
	}
	CharSequence toCharSequence(Object part) 
	{
		Checks.notNull(part);
		return part instanceof CharSequence ? (CharSequence) part : part.toString();
	}
}
