package errors;

import rpc.errors.RemoteException;

/**
 * Has no buffer constructor; only getTypeId is overridden.
 */
public final class ErrorMessage extends RemoteException
{
	@Override
	public final short getTypeId()
	{
		return 1831;
	}
}
