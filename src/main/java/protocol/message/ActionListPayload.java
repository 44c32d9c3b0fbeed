/*
 * Response of type 23 whose action array handle passes to a RootResultsCallback through
 * onRootResults; IntValueRequest decodes its reply as this class. After the base fields, the
 * constructor and toBytes share one layout: a presence byte, then a length and that many actions.
 */
package protocol.message;

import app.action.Action;
import app.codec2.Serializer;
import app.dispatch.RootResultsCallback;
import java.nio.ByteBuffer;

public class ActionListPayload extends PayloadBase
{
	private Action[] actions;

	public ActionListPayload(Action[] actions)
	{

		this.actions = actions;

	}

	@Override
	public final void handle(Object callBack)
	{
		((RootResultsCallback) callBack).onRootResults(actions);
	}

	@Override
	public final byte getType()
	{
		return 23;
	}

	public ActionListPayload(ByteBuffer buffer)
	{
		super(buffer);

		assert buffer != null;

		// Only 0 means absent; any other byte is treated as present and a length is read next.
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
	public void toBytes(ByteBuffer buf)
	{
		super.toBytes(buf);

		assert buf != null;

		// A null array costs one 0 byte; an empty array writes 1 and a length of 0, so it decodes
		// as empty rather than null.
		if (actions == null)
			buf.put((byte) 0);
		else
		{
			buf.put((byte) 1);
			Serializer.writeLength(actions.length, buf);

			for (final Action action : actions)
				action.write(buf);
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
