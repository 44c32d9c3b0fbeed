/*
 * Element exception for an element that has not yet arrived. Unlike the base, it is
 * load-retryable, and describe returns a translated not-yet-arrived message.
 */
package errors;

import app.access.KeyPair;

import app.resources.Messages;

public final class ElementNotYetArrivedException extends ElementException
{
	public ElementNotYetArrivedException(KeyPair key)
	{
		super(key);
	}

	@Override
	public final boolean isLoadRetryable()
	{
		return true;
	}

	@Override
	public final String describe()
	{
		return Messages.translate("Error.ElementNotYetArrivedException.NotYetArrived");
	}
}
