/*
 * Response of type 5 that carries an array of Watchers and, in handle, passes them to a
 * WatchersCallback through onWatchers; SubscriptionListRequest decodes its reply as this class.
 * The ByteBuffer constructor and toBytes share one layout after the base fields: a presence byte,
 * then a length and each Watcher in order.
 */
package protocol.message;

import app.action.Watcher;
import app.codec2.Serializer;
import app.dispatch.WatchersCallback;
import java.nio.ByteBuffer;

public class SubscriptionList extends PayloadBase
{
	private Watcher[] subscriptions;

	public SubscriptionList(Watcher[] subscriptions)
	{
		this.subscriptions = subscriptions;
	}

	@Override
	public final void handle(Object callBack)
	{
		((WatchersCallback) callBack).onWatchers(subscriptions);
	}

	@Override
	public final byte getType()
	{
		return 5;
	}

	public SubscriptionList(ByteBuffer buf)
	{
		super(buf);

		assert buf != null;

		// Only a 0 byte gives null; any other value means a length and that many Watchers follow.
		if (buf.get() == 0)
			subscriptions = null;
		else
		{
			int subLen = Serializer.readLength(buf);
			subscriptions = new Watcher[subLen];

			for (int pos = 0; pos < subLen; ++pos)
				subscriptions[pos] = Watcher.readFrom(buf);
		}

	}

	@Override
	public void toBytes(ByteBuffer buffer)
	{
		super.toBytes(buffer);

		assert buffer != null;

		// A null array writes one 0 byte, and an empty array writes 1 with a length of 0 and
		// decodes as empty, not null.
		if (subscriptions == null)
			buffer.put((byte) 0);
		else
		{
			buffer.put((byte) 1);
			Serializer.writeLength(subscriptions.length, buffer);

			for (final Watcher sub : subscriptions)
				sub.writeTo(buffer);
		}

	}

	@Override
	public String toString()
	{
		String result;
		result = super.toString();

		if (subscriptions != null)
		{
			result += "\t\tSubscription[" + subscriptions.length + "]:\n";

			for (final Watcher sub : subscriptions)
				result += "\t\t\tvar2: " + sub + "\n";

		}

		return result;

	}

}
