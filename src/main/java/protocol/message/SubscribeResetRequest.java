/*
 * Broadcast request of type 8 that sends a Watcher framed by signature markers and decodes its
 * reply as an empty ResetPayload; onComplete records the reply by storing a fresh ResetPayload.
 * Errors whose leading short is 2401 become a SignatureTypeMessage and the rest go to the base
 * reader. Routing uses PartitionKey.ZERO.
 */
package protocol.message;

import app.action.Watcher;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.dispatch.CompletionCallback;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class SubscribeResetRequest extends NotificationMessage
		implements CompletionCallback
{
	private Watcher subscription;
	private ResetPayload reset;
	private Signature2 endMarker;
	private Signature2 startMarker;

	public SubscribeResetRequest(Watcher subscription, Signature2 signature)
	{

		this.subscription = subscription;

		// signature must be non-null; both markers point at the single object returned by copy(),
		// so identical bytes are written before and after the watcher.
		startMarker = signature.copy();
		endMarker = startMarker;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer)
	{
		return new ResetPayload(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer)
	{
		// peek at the leading type code without consuming it
		short var = buffer.getShort(buffer.position());

		// Reading the short at an absolute index keeps the position, so the chosen reader starts
		// at the type code.
		if (2401 == var)
			return new SignatureTypeMessage(buffer);

		return super.readError(buffer);
	}

	@Override
	public final byte getType()
	{
		return 8;
	}

	@Override
	public final boolean isBroadcast()
	{
		return true;
	}

	@Override
	public final void onComplete()
	{
		reset = new ResetPayload();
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

	    // Layout is start marker, watcher, end marker, each behind a 0 or 1 presence byte; a null
	    // watcher leaves only a 0 between the markers.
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
