/*
 * Element exception for a key pair, taking a conflict message as its cause, with type id 1817.
 */
package errors;

import app.access.KeyPair;

public final class ElementConflictException extends ElementException
{
	public ElementConflictException(KeyPair es, ItemArrayMessage conflict)
	{
		super(es, conflict);
	}

	public ElementConflictException()
	{
	}

	@Override
	public final short getTypeId()
	{
		return 1817;
	}
}
