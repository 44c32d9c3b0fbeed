/*
 * Precondition failure whose message is the translated Error.ItemAliveException text filled in
 * with the existing file name, while the key goes to the base class.
 */
package app.conflict;

import app.access.ElementKey;
import app.access.FileName;
import app.resources.Messages;

public final class ItemAliveException extends ItemPreconditionException
{
	public  ItemAliveException(final FileName existing, final ElementKey name)
	{
		super(Messages.translate("Error.ItemAliveException",(existing)), ((name)));
	}
}
