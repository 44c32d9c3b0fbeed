/*
 * Response of type 1 holding two ints that handle passes, in order, to a CountCallback through
 * onCount; SubscribeRequest decodes its reply as this class.
 */
package protocol.message;

import app.codec2.Serializer;
import app.dispatch.CountCallback;
import java.nio.ByteBuffer;

public class IntPairPayload extends PayloadBase
{
	private int first;
	private int second;

	public IntPairPayload(int int0, int int1)
	{

		this.first = int0;
		this.second = int1;

	}

	@Override
	public final void handle(Object callBack)
	{
		((CountCallback) callBack).onCount(first, second);
	}

	@Override
	public final byte getType()
	{
		return 1;
	}

	public IntPairPayload(ByteBuffer buf)
	{
		super(buf);

		assert buf != null;

		// Fields are read in the order toBytes writes them, first then second, with no presence
		// byte because an int cannot be null.
		first = Serializer.readInt(buf);
		second = Serializer.readInt(buf);

	}

	@Override
	public void toBytes(ByteBuffer buf)
	{
		super.toBytes(buf);

		assert buf != null;

		Serializer.writeInt(first, buf);
		Serializer.writeInt(second, buf);

	}

	@Override
	public String toString()
	{
		String result;
		result = super.toString();

		result += "\t\tint0: " + first + "\n";
		result += "\t\tint1: " + second + "\n";
		return result;

	}

}
