/*
 * Hands its text and key to ItemPreconditionException unchanged and defines nothing further.
 */
package errors;

import app.access.ElementKey;

import app.conflict.ItemPreconditionException;

public final class NamedKeyExceptionC extends ItemPreconditionException
{
	public NamedKeyExceptionC(String txt, ElementKey key)
	{
		super(txt, key);
	}
}
