/*
 * Non-broadcast request of type 18, routed with PartitionKey.ZERO, that sends an element key and
 * an int array; its reply is decoded as an ActionGroupPayload. As a ResultsCallback it can receive
 * that reply's actions through onResults, which wraps them in a payload stored on the request.
 * readError adds nothing to the base handling.
 */
package protocol.message;

import app.action.Action;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.dispatch.ResultsCallback;
import app.access.ElementKey;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class ElementIntsRequest extends NotificationMessage
		implements ResultsCallback
{
	private ActionGroupPayload actions;
	private ElementKey elementKey;
	private int[] ints;

	public ElementIntsRequest(ElementKey elementKey, int[] ints)
	{

		this.elementKey = elementKey;
		this.ints = ints;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer)
	{
		return new ActionGroupPayload(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer)
	{
		return super.readError(buffer);
	}

	@Override
	public final byte getType()
	{
		return 18;
	}

	@Override
	public final boolean isBroadcast()
	{
		return false;
	}

	@Override
	public final void onResults(Action[] results)
	{
		// Each call replaces the stored payload, and the results array is wrapped as given.
		actions = new ActionGroupPayload(results);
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

		// Each field is preceded by a presence byte, and the ints follow as a length and then one
		// writeInt per value, so {4, 7} writes 1, length 2, 4, 7.
		if (elementKey == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			elementKey.write(buffer);
		}

		if (ints == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			Serializer.writeLength(ints.length, buffer);

			for (final int value : ints)
				Serializer.writeInt(value, buffer);
		}

	}

	@Override
	public String toString()
	{
		String result;

		result = super.toString();
		result += "\t\telementkey1: " + elementKey + "\n";

		if (ints != null)
		{
			result += "\t\tint[" + ints.length + "]:\n";

			for (final int value : ints)
				result += "\t\t\tvar2: " + value + "\n";
		}

		return result;
	}

}
