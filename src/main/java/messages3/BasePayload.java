/*
 * Parent of the response payloads; both constructors and toBytes only delegate to ResponseMessage,
 * so subclasses append their fields after its header.
 */
package messages3;

import app.common.ResponseMessage;

import java.nio.ByteBuffer;

public abstract class BasePayload extends ResponseMessage {

	public BasePayload() {}
	public BasePayload(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		
	}

}
