/*
 * Precondition failure for a conflicting item, using the base class's default message.
 */
package app.conflict;

import app.access.ElementKey;

public final class ItemConflictException extends ItemPreconditionException
{
	public  ItemConflictException(final ElementKey item)
	{
		super((item));
	}
}
