package errors;

import app.access.KeyPair;

import app.resources.Messages;

/**
 * Only the user-facing text differs; it has neither a buffer constructor nor its own getTypeId.
 */
public final class ElementNotInCacheException extends ElementException
{
	public ElementNotInCacheException(KeyPair key)
	{
		super(key);
	}

	@Override
	public final String describe()
	{
		return Messages.translate("Error.ElementIsNotInCacheElementException.NotInCache");
	}
}
