/*
 * Sends two element keys and an int, routed with PartitionKey.ZERO, and as a NodeResultsCallback
 * keeps the actions of a reply in an ActionBatchPayload built by onNodeResults. The constructor
 * stores its arguments and sets the flag byte that toBytes writes ahead of the keys.
 */
package protocol.message;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.dispatch.NodeResultsCallback;
import app.action.Action;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

/**
 * Non-broadcast request of type 28 with no signature markers, so readError simply defers to the
 * base. Its reply decodes as an ActionBatchPayload.
 */
public class ElementKeyRequest extends NotificationMessage
		implements NodeResultsCallback
{
	private ElementKey firstElementKey;
	private byte flag;
	private ElementKey secondElementKey;
	private int intValue;
	private ActionBatchPayload actionsPayload;

	public ElementKeyRequest(ElementKey key1, ElementKey key2, int value)
	{

		this.firstElementKey = key1;
		this.secondElementKey = key2;
		this.intValue = value;

		// The flag starts at 0 and no method in this class changes it, so every encoding begins
		// its body with a 0 byte.
		flag = 0;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer)
	{
		return new ActionBatchPayload(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer)
	{
		return super.readError(buffer);
	}

	@Override
	public final byte getType()
	{
		return 28;
	}

	@Override
	public final boolean isBroadcast()
	{
		return false;
	}

	@Override
	public final void onNodeResults(Action[] actions)
	{
		actionsPayload = new ActionBatchPayload(actions);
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

		// Order after the base fields is flag, first key, second key, int; each key takes a
		// presence byte, so two null keys give 0, 0, 0 and then the int.
		Serializer.writeByte(flag, buffer);

		if (firstElementKey == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			firstElementKey.write(buffer);
		}

		if (secondElementKey == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			secondElementKey.write(buffer);
		}

		Serializer.writeInt(intValue, buffer);

	}

	@Override
	public String toString()
	{
		String result;
		result = super.toString();

		result += "\t\tbyte4: " + flag + "\n";
		result += "\t\telementkey1: " + firstElementKey + "\n";
		result += "\t\telementkey2: " + secondElementKey + "\n";
		result += "\t\tint3: " + intValue + "\n";
		return result;

	}

}
