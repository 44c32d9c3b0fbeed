package errors;

import java.nio.ByteBuffer;

import rpc.errors.RemoteException;

/**
 * Adds no fields of its own; only getTypeId is overridden.
 */
public final class ErrorCodeMessage extends RemoteException
{
	public ErrorCodeMessage(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public final short getTypeId()
	{
		return 1814;
	}
}
