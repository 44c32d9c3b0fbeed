/*
 * Element exception for a failed reception, described with a translated no-connection message. A
 * load is retryable unless the cause is a java.lang.Error, and a missing cause counts as
 * retryable.
 */
package errors;

import app.access.KeyPair;

import app.resources.Messages;

public final class ElementReceptionFailedException extends ElementException
{
	public ElementReceptionFailedException(KeyPair key)
	{
		super(key);
	}

	public ElementReceptionFailedException(KeyPair key, Throwable t)
	{
		super(key, t);
	}

	@Override
	public final boolean isLoadRetryable()
	{
		return !(getCause() instanceof java.lang.Error);
	}

	@Override
	public final String describe()
	{
		return Messages.translate("Error.ElementReceptionFailedException.NoConnection");
	}
}
