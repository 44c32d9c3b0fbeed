/*
 * Non-broadcast request of type 22 that sends an int framed by signature markers and decodes its
 * reply as an ActionListPayload, whose actions onRootResults can wrap and keep. readError turns an
 * error whose leading short is 2401 into a SignatureTypeMessage and leaves every other error to
 * the base reader.
 */
package protocol.message;

import app.action.Action;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.dispatch.RootResultsCallback;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class IntValueRequest extends NotificationMessage
		implements RootResultsCallback
{
	private int value;
	private ActionListPayload payload;
	private Signature2 endMarker;
	private Signature2 startMarker;

	public IntValueRequest(int int0, Signature2 signature)
	{

		this.value = int0;

		// signature must be non-null; both marker fields then refer to the one object returned by
		// copy(), so toBytes writes it on each side of the value.
		this.startMarker = signature.copy();
		this.endMarker = startMarker;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer)
	{
		return new ActionListPayload(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer)
	{
		// peek at the leading type code without consuming it
		short var = buffer.getShort(buffer.position());

		// The short was read at an absolute index, so the position is unchanged and whichever
		// reader is chosen starts at the same byte.
		if (2401 == var)
			return new SignatureTypeMessage(buffer);

		return super.readError(buffer);
	}

	@Override
	public final byte getType()
	{
		return 22;
	}

	@Override
	public final boolean isBroadcast()
	{
		return false;
	}

	@Override
	public final void onRootResults(Action[] actions)
	{
		payload = new ActionListPayload(actions);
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

		if (startMarker == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			startMarker.write(buffer);
		}

		Serializer.writeInt(value, buffer);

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
		result += "\t\tint1: " + value + "\n";
		result += "\t\tzzzSignatureEndMarker: " + endMarker + "\n";
		return result;

	}

}
