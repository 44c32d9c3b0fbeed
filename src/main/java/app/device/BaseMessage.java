/*
 * Base for device response messages; both constructors and toBytes only delegate to
 * ResponseMessage.
 */
package app.device;

import app.common.ResponseMessage;

import java.nio.ByteBuffer;

public abstract class BaseMessage extends ResponseMessage {
	
	public BaseMessage() {
	}

	public BaseMessage(ByteBuffer buffer) {
		super(buffer);
	}

	public void toBytes(ByteBuffer buffer) {
		super.toBytes(buffer);
	}

}
