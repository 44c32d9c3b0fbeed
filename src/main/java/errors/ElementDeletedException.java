/*
 * Permanent element exception for a deleted item. It reports the DELETED state instead of ERROR,
 * and describe returns a translated deleted message instead of the base text. Its type id is 1802.
 */
package errors;

import app.access.ElementEvent;

import app.access.KeyPair;

import app.resources.Messages;

import java.nio.ByteBuffer;

public final class ElementDeletedException extends ElementException
{
	public ElementDeletedException(KeyPair element)
	{
		super(element);
	}

	public ElementDeletedException(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public final String describe()
	{
		return Messages.translate("Error.ElementDeletedException.ItemDeleted");
	}

	@Override
	public final boolean isPermanent()
	{
		return true;
	}

	@Override
	public final ElementEvent getErrorState()
	{
		return ElementEvent.DELETED;
	}

	public final ElementDeletedException asDeleted()
	{
		// Same copy as the base copy method, but typed as this class.
		return (ElementDeletedException) super.cloneWithCause();
	}

	@Override
	public final short getTypeId()
	{
		return 1802;
	}
}
