/*
 * Response message carrying one boolean, which handle delivers to a PowerListener; on the wire the
 * flag follows the ResponseMessage fields.
 */
package app.device;

import app.codec2.Serializer;
import com.lanladex.device.PowerListener;

import java.nio.ByteBuffer;

public class BooleanMessage extends BaseMessage {
	public BooleanMessage(boolean flag) {
		this.flag = flag;
	}

	@Override
	public final void handle(Object listener) {
		((PowerListener) listener).onPowerChanged(flag);
	}
	@Override
	public final byte getType() {
		// Type byte 1, which MessageFactory maps back to this class.
		return 1;
	}

	public BooleanMessage(ByteBuffer buffer) {
		super(buffer);
		assert buffer != null;
		// Read after super(buffer) has consumed the inherited fields, matching toBytes, which
		// writes the flag last.
		flag = Serializer.readBoolean(buffer);
	}

	@Override
	public void toBytes(ByteBuffer buffer) {
		super.toBytes(buffer);
		assert buffer != null;
		Serializer.writeBoolean(flag, buffer);
	}

	@Override
	public String toString() {
		String value = super.toString();
		final String nl = "\n";
		final String tab = "\t";
		value += tab + tab + "boolean0: " + flag + nl;
		return value;
	}

	private boolean flag;
}
