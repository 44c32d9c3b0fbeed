/*
 * Response of type 29 that carries an array of actions and, in handle, passes them to a
 * NodeResultsCallback through onNodeResults. The ByteBuffer constructor reads exactly what toBytes
 * writes after the base fields: a presence byte, then a length and each action in array order.
 */
package protocol.message;

import app.action.Action;
import app.codec2.Serializer;
import app.dispatch.NodeResultsCallback;
import java.nio.ByteBuffer;

public class ActionBatchPayload extends PayloadBase
{
	private Action[] actions;

	public ActionBatchPayload(Action[] actions)
	{
		this.actions = actions;
	}

	@Override
	public final void handle(Object callback)
	{
		((NodeResultsCallback) callback).onNodeResults(actions);
	}

	@Override
	public final byte getType()
	{
		return 29;
	}

	public ActionBatchPayload(ByteBuffer buffer)
	{
		super(buffer);

		assert buffer != null;

		// Only a 0 byte leaves the array null; any other value is read as present.
		if (buffer.get() == 0)
			actions = null;
		else
		{
			int len = Serializer.readLength(buffer);
			actions = new Action[len];

			for (int pos = 0; pos < len; ++pos)
				actions[pos] = Action.read(buffer);
		}

	}

	@Override
	public void toBytes(ByteBuffer buffer)
	{
		super.toBytes(buffer);

		assert buffer != null;

		// A null array writes a single 0 byte, while an empty array writes 1 and a length of 0 and
		// decodes back as empty, not null.
		if (actions == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			Serializer.writeLength(actions.length, buffer);

			for (final Action action : actions)
				action.write(buffer);
		}

	}

	@Override
	public String toString()
	{
		String result;
		result = super.toString();

		if (actions != null)
		{
			result += "\t\tAction[" + actions.length + "]:\n";

			for (final Action action : actions)
				result += "\t\t\tvar2: " + action + "\n";

		}

		return result;

	}

}
