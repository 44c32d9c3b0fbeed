/*
 * Empty response of type 9 that SubscribeResetRequest decodes; handle calls a CompletionCallback's
 * onComplete with no arguments.
 */
package protocol.message;

import app.dispatch.CompletionCallback;
import java.nio.ByteBuffer;

public class ResetPayload extends PayloadBase
{
	public ResetPayload()
	{}

	@Override
	public final void handle(Object callBack)
	{
		((CompletionCallback) callBack).onComplete();
	}

	@Override
	public final byte getType()
	{
		return 9;
	}

	/**
	 * Only the base constructor reads anything, so decoding and encoding add no body bytes.
	 */
	public ResetPayload(ByteBuffer buf)
	{
		super(buf);

		assert buf != null;

	}

	@Override
	public void toBytes(ByteBuffer buffer)
	{
		super.toBytes(buffer);

		assert buffer != null;

	}

	@Override
	public String toString()
	{
		String result;
		result = super.toString();

		return result;

	}

}
