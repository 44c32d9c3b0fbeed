/*
 * Element exception built from a key pair, adding no behaviour of its own.
 */
package errors;

import app.access.KeyPair;

public final class ElementAccessException extends ElementException
{
	public ElementAccessException(KeyPair key)
	{
		super(key);
	}
}
