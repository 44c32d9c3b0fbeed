/*
 * Broadcast request of type 0 that sends a Watcher between two signature markers and decodes its
 * reply as an IntPairPayload; onCount keeps the reply's two ints in a new payload. Errors led by
 * the short 2401 become a SignatureTypeMessage and other errors go to the base reader. Routing
 * uses PartitionKey.ZERO.
 */
package protocol.message;

import app.action.Watcher;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.dispatch.CountCallback;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class SubscribeRequest extends NotificationMessage implements CountCallback
{
	
	private Watcher subscription;
	private IntPairPayload intPairPayload;
	private Signature2 endMarker;
	private Signature2 startMarker;

	public SubscribeRequest(Watcher subscription, Signature2 signature)
	{

		this.subscription = subscription;

		// A null signature throws here; start and end marker share the copied object, so the same
		// bytes open and close the body.
		startMarker = signature.copy();
		endMarker = startMarker;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer)
	{
		return new IntPairPayload(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer)
	{
		// peek at the leading type code without consuming it
		short var = buffer.getShort(buffer.position());

		// The peek leaves the position where it was, so either reader still sees the type code.
		if (2401 == var)
			return new SignatureTypeMessage(buffer);

		return super.readError(buffer);
	}

	@Override
	public final byte getType()
	{
		return 0;
	}

	@Override
	public final boolean isBroadcast()
	{
		return true;
	}

	@Override
	public final void onCount(int int0, int int1)
	{
		intPairPayload = new IntPairPayload(int0, int1);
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

	    // Body is marker, watcher, marker, each behind a presence byte; a null watcher writes a
	    // lone 0 between the two marker encodings.
	    if (startMarker == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			startMarker.write(buffer);
		}

		if (subscription == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			subscription.writeTo(buffer);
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
		result += "\t\tsubscription1: " + subscription + "\n";
		result += "\t\tzzzSignatureEndMarker: " + endMarker + "\n";
		return result;

	}

}
