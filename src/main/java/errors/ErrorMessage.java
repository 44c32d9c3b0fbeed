package errors;

import rpc.errors.RemoteException;

/**
 * Has no buffer constructor; only getSize is overridden.
 */
public final class ErrorMessage extends RemoteException
{
	@Override
	public final short getSize()
	{
		return 1831;
	}
}
