/*
 * A reply of type 1 carrying one boolean, encoded after the base fields; handle delivers the
 * boolean to a BooleanCallback.
 */
package wire.message;

import request.BooleanCallback;
import app.codec2.Serializer;
import java.nio.ByteBuffer;

public class BooleanMessageValue extends AbstractSerializableMessage {
	static final boolean assertionsDisabled = !BooleanMessageValue.class.desiredAssertionStatus();
	private boolean flag;

	public BooleanMessageValue(boolean paramBoolean) {
		super();
		flag = paramBoolean;
	}

	@Override
	public final void handle(Object paramObject) {
		// Class.cast throws ClassCastException when the target is not a BooleanCallback.
		BooleanCallback.class.cast(paramObject).onBooleanValue(flag);
	}

	@Override
	public final byte getType() {
		return 1;
	}

	public BooleanMessageValue(ByteBuffer paramByteBuffer) {
		super(paramByteBuffer);
		if ((!assertionsDisabled) && (paramByteBuffer == null)) {
			throw new AssertionError();
		}
		// The flag is read after the base constructor has consumed its fields, mirroring toBytes,
		// which writes the base fields first.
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
