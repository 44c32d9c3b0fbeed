/*
 * Base for failures where an item breaks a transaction's preconditions; it keeps the item's key,
 * which getItem and the identical getKey both return.
 */
package app.conflict;

import app.access.ElementKey;
import app.fault.FacadeBaseException;

public class ItemPreconditionException extends FacadeBaseException
{
	public ItemPreconditionException(final ElementKey item)
	{
		// A null key still builds a message, because string concatenation turns it into the text
		// null.
		this("Item " + item + " does not fulfill the preconditions of this transaction.", item);
	}
	
	public ItemPreconditionException(final String reason, final ElementKey item)
	{
		super(reason);
		
		this.item = (item);
	}
	
	public final ElementKey getItem()
	{
		return (item);
	}
	
	private ElementKey  item;

	public final ElementKey getKey()
	{
		return getItem();
	}
}
