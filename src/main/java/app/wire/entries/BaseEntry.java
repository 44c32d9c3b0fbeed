/*
 * Common base for reply entries. The buffer constructor lets ResponseMessage decode the shared
 * header before a subclass reads its own fields.
 */
package app.wire.entries;

import app.common.ResponseMessage;
import java.nio.ByteBuffer;

public abstract class BaseEntry extends ResponseMessage {

	public BaseEntry() {
	}

	public BaseEntry(ByteBuffer buf)
	{
		super(buf);
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
	}
}
