/*
 * Passes its text and key straight to ItemPreconditionException and adds nothing.
 */
package errors;

import app.access.ElementKey;

import app.conflict.ItemPreconditionException;

public final class NamedKeyExceptionA extends ItemPreconditionException
{
	public NamedKeyExceptionA(String txt, ElementKey key)
	{
		super(txt, key);
	}
}
