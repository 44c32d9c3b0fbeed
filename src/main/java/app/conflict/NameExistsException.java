/*
 * Precondition failure for a name already in use; its message is the translated Error.NameExists
 * text with no arguments.
 */
package app.conflict;

import app.access.ElementKey;
import app.resources.Messages;

public final class NameExistsException extends ItemPreconditionException
{
	public NameExistsException(final ElementKey name)
	{
		super(Messages.translate("Error.NameExists"), (name));
	}
}
