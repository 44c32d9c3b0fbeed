/*
 * Precondition exception built from a text and a key, with nothing added to its superclass.
 */
package errors;

import app.access.ElementKey;

import app.conflict.ItemPreconditionException;

public final class NamedKeyExceptionB extends ItemPreconditionException
{
	public NamedKeyExceptionB(String txt, ElementKey key)
	{
		super(txt, key);
	}
}
