package protocol.message;

import app.common.ResponseMessage;
import java.nio.ByteBuffer;

public abstract class PayloadBase extends ResponseMessage
{
	/**
	 * Used for replies built locally. The buffer constructor instead reads the base header.
	 */
	public PayloadBase()
	{}

	public PayloadBase(ByteBuffer buf)
	{
		super(buf);
	}

	/**
	 * @param buf buffer to write object to
	 */
	@Override
	public void toBytes(ByteBuffer buf)
	{
		super.toBytes(buf);
	}

}
