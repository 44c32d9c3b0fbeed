/*
 * Checked exception built from either a message or a wrapped cause.
 */
package errors;

public final class WrappedCacheException extends Exception
{
	public WrappedCacheException(String message)
	{
		super(message);
	}

	public WrappedCacheException(Exception e)
	{
		super(e);
	}
}
