package protocol.message;

import app.action.Watcher;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.dispatch.StopCallback;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

/**
 * Broadcast request of type 2 that hands the server a set of watchers at once. Its reply is an
 * empty StopPayload, and onStop records that the reply arrived.
 */
public class WatchersRequest extends NotificationMessage implements StopCallback
{
	private Watcher[] watchers;
	private StopPayload stop;
	private Signature2 endMarker;
	private Signature2 startMarker;

	public WatchersRequest(Watcher[] watchers, Signature2 signature)
	{
		this.watchers = watchers;
		// As in the other requests here, both markers are the one copy of the signature.
		startMarker = signature.copy();
		endMarker = startMarker;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer)
	{
		return new StopPayload(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer)
	{
		if (2401 == buffer.getShort(buffer.position()))
			return new SignatureTypeMessage(buffer);

		return super.readError(buffer);
	}

	@Override
	public final byte getType()
	{
		return 2;
	}

	@Override
	public final boolean isBroadcast()
	{
		return true;
	}

	@Override
	public final void onStop()
	{
		stop = new StopPayload();
	}

	@Override
	public final PartitionKey getKey()
	{
		return PartitionKey.ZERO;
	}

	/**
	 * Start marker, watchers, end marker, each behind a presence byte; the watchers as a length
	 * and that many watchers, as in SubscriptionList.
	 */
	@Override
	public void toBytes(ByteBuffer buffer)
	{
		super.toBytes(buffer);

		if (startMarker == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			startMarker.write(buffer);
		}

		if (watchers == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			Serializer.writeLength(watchers.length, buffer);
			for (final Watcher watcher : watchers)
				watcher.writeTo(buffer);
		}

		if (endMarker == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			endMarker.write(buffer);
		}
	}

	@Override
	public String toString()
	{
		return super.toString() + "\t\twatchers: " + (watchers == null ? "null" : String.valueOf(watchers.length)) + "\n";
	}
}
