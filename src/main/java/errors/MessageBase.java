package errors;

import java.nio.ByteBuffer;

import rpc.errors.RemoteException;

/**
 * A class for any messages which do not communicate
 * anything other than its ID<p>
 */
public class MessageBase extends RemoteException
{
	public MessageBase(ByteBuffer buffer)
	{
		super(buffer);
	}

	/**
	 * Used by subclasses built locally rather than read from a buffer, such as ItemArrayMessage.
	 */
	protected MessageBase()
	{
		super();
	}

	@Override
	public short getTypeId()
	{
		return 1811;
	}
}
