/*
 * Exception for transaction failures that name no item, with or without a message passed on to
 * FacadeBaseException.
 */
package app.conflict;

import app.fault.FacadeBaseException;

public final class GenericTransactionException extends FacadeBaseException
{
	public GenericTransactionException()
	{
		super();
	}
	
	public  GenericTransactionException(final String s)
	{
		super((s));
	}
}
