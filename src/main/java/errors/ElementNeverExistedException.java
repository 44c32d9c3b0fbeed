/*
 * Permanent element exception for an element that never existed, built from a key pair or a
 * buffer. describe returns a translated never-existed message, and the type id is 1801.
 */
package errors;

import app.access.KeyPair;

import app.resources.Messages;

import java.nio.ByteBuffer;

public final class ElementNeverExistedException extends ElementException
{
	public ElementNeverExistedException(KeyPair key)
	{
		super(key);
	}

	public ElementNeverExistedException(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public final short getTypeId()
	{
		return 1801;
	}

	@Override
	public final boolean isPermanent()
	{
		return true;
	}

	@Override
	public final String describe()
	{
		return Messages.translate("Error.ElementNeverExistedException.NeverExisted");
	}
}
