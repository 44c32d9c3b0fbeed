/*
 * A reply of type 29 carrying one boolean, encoded after the base fields; handle delivers the
 * boolean to a FlagCallback's onToggle.
 */
package wire.message;

import request.FlagCallback;
import app.codec2.Serializer;
import java.nio.ByteBuffer;

public class BooleanPayloadValue extends AbstractSerializableMessage {
	static final boolean assertionsDisabled = !BooleanPayloadValue.class.desiredAssertionStatus();
	private boolean flag;

	public BooleanPayloadValue(boolean paramBoolean) {
		super();
		flag = paramBoolean;
	}

	@Override
	public final void handle(Object paramObject) {
		// Class.cast throws ClassCastException when the target is not a FlagCallback.
		FlagCallback.class.cast(paramObject).onToggle(flag);
	}

	@Override
	public final byte getType() {
		return 29;
	}

	public BooleanPayloadValue(ByteBuffer paramByteBuffer) {
		super(paramByteBuffer);
		if ((!assertionsDisabled) && (paramByteBuffer == null)) {
			throw new AssertionError();
		}
		// The flag is read after the base fields, in the same order that toBytes writes them.
		flag = Serializer.readBoolean(paramByteBuffer);
	}

	@Override
	public void toBytes(ByteBuffer paramByteBuffer) {
		super.toBytes(paramByteBuffer);
		if ((!assertionsDisabled) && (paramByteBuffer == null)) {
			throw new AssertionError();
		}
		Serializer.writeBoolean(flag, paramByteBuffer);
	}

	@Override
	public String toString() {
		String str = super.toString();
		str = str + "\t\tboolean0: " + flag + "\n";
		return str;
	}
}
