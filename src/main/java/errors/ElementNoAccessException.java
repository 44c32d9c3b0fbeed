/*
 * Permanent element exception always built around the KeyPair.NIL key pair.
 */
package errors;

import app.access.KeyPair;

public final class ElementNoAccessException extends ElementException
{
	public ElementNoAccessException()
	{
		super(KeyPair.NIL);
	}

	@Override
	public final boolean isPermanent()
	{
		return true;
	}
}
