package protocol.message;

import app.dispatch.StopCallback;
import java.nio.ByteBuffer;

/**
 * Reply of type 3 with no body of its own: the watchers of a WatchersRequest were taken, and
 * handle signals a StopCallback.
 */
public class StopPayload extends PayloadBase
{
	public StopPayload()
	{}

	@Override
	public final void handle(Object callBack)
	{
		((StopCallback) callBack).onStop();
	}

	@Override
	public final byte getType()
	{
		return 3;
	}

	public StopPayload(ByteBuffer buf)
	{
		super(buf);
	}
}
