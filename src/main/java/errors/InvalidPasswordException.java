/*
 * Element exception for a wrong password, with type id 1842. getMessage delegates to
 * getLocalizedMessage, a fixed translation, which replaces the base class-name-and-key text.
 * describe uses a different translation key.
 */
package errors;

import app.access.KeyPair;

import app.resources.Messages;

import java.nio.ByteBuffer;

public final class InvalidPasswordException extends ElementException
{
	public InvalidPasswordException(KeyPair key)
	{
		super(key);
	}

	public InvalidPasswordException(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public final String describe()
	{
		return Messages.translate("Error.InvalidPasswordException");
	}

	@Override
	public final short getTypeId()
	{
		return 1842;
	}

	@Override
	public final String getMessage()
	{
		return getLocalizedMessage();
	}

	@Override
	public final String getLocalizedMessage()
	{
		return Messages.translate("Error.Logor.5");
	}
}
