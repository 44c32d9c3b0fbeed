/*
 * Common base for request records. Every subclass reports the meta server kind and returns true
 * from isAck, and both methods are final so no subclass can change them.
 */
package app.wire.entries;

import app.common.RoutedMessage;
import java.nio.ByteBuffer;

public abstract class BaseRecord extends RoutedMessage {

	public BaseRecord() {
	}

	@Override
	public final byte getKind() {
		return RecordTypes.metaType;
	}

	@Override
	public void toBytes(ByteBuffer buf)
	{
		super.toBytes(buf);
	}

	@Override
	public final boolean isAck() {
		return true;
	}
}
