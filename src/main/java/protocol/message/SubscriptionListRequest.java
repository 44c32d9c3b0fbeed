/*
 * Non-broadcast request of type 4 whose body is only a pair of signature markers, routed with
 * PartitionKey.ZERO; its reply decodes as a SubscriptionList, and onWatchers wraps received
 * Watchers in a new one. Errors led by the short 2401 become a SignatureTypeMessage and others go
 * to the base reader.
 */
package protocol.message;

import app.action.Watcher;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.dispatch.WatchersCallback;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class SubscriptionListRequest extends NotificationMessage
		implements WatchersCallback
{
	private SubscriptionList subscriptions;
	private Signature2 endMarker;
	private Signature2 startMarker;

	public SubscriptionListRequest(Signature2 signature)
	{
		// A null signature throws here; both markers hold the same copied object, so the body is
		// that marker written twice.
		startMarker = signature.copy();
		endMarker = startMarker;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer)
	{
		return new SubscriptionList(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer)
	{
		// peek at the leading type code without consuming it
		short var = buffer.getShort(buffer.position());

		// The short was peeked at an absolute index, so either reader begins at the type code.
		if (2401 == var)
			return new SignatureTypeMessage(buffer);

		return super.readError(buffer);
	}

	@Override
	public final byte getType()
	{
		return 4;
	}

	@Override
	public final boolean isBroadcast()
	{
		return false;
	}

	@Override
	public final void onWatchers(Watcher[] subscription)
	{
		subscriptions = new SubscriptionList(subscription);
	}

	@Override
	public final PartitionKey getKey()
	{
		return PartitionKey.ZERO;
	}

	@Override
	public void toBytes(ByteBuffer buffer)
	{
		super.toBytes(buffer);

		assert buffer != null;

		// Each marker has a presence byte, so with markers present the body is 1, marker, 1,
		// marker.
		if (startMarker == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			startMarker.write(buffer);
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
		String result;
		result = super.toString();

		result += "\t\taaaSignatureStartMarker: " + startMarker + "\n";
		result += "\t\tzzzSignatureEndMarker: " + endMarker + "\n";
		return result;

	}

}
