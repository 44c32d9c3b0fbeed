/*
 * Response of type 19 whose action array handle passes to a ResultsCallback through onResults;
 * ElementIntsRequest decodes its reply as this class. Decoding reads what toBytes writes after the
 * base fields: a presence byte, then a length followed by that many actions.
 */
package protocol.message;

import app.action.Action;
import app.codec2.Serializer;
import app.dispatch.ResultsCallback;
import java.nio.ByteBuffer;

public class ActionGroupPayload extends PayloadBase
{
	private Action[] actions;

	public ActionGroupPayload(Action[] actions)
	{

		this.actions = actions;

	}

	@Override
	public final void handle(Object callBack)
	{
		((ResultsCallback) callBack).onResults(actions);
	}

	@Override
	public final byte getType()
	{
		return 19;
	}

	public ActionGroupPayload(ByteBuffer buffer)
	{
		super(buffer);

		assert buffer != null;

		// Only a 0 byte means absent; any other value is taken as present and a length must
		// follow.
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

		// Example: two actions write byte 1, the length 2, then both actions in array order; a
		// null array writes a single 0.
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
