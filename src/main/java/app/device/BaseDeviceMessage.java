/*
 * Base for routed device messages: replies are parsed through MessageFactory, and every subclass
 * reports that factory's typeId as its kind byte.
 */
package app.device;

import app.common.ResponseMessage;
import app.common.RoutedMessage;

import java.nio.ByteBuffer;

public abstract class BaseDeviceMessage extends RoutedMessage {
	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer) {
		// The cast throws ClassCastException when the parsed message is not a ResponseMessage.
		return (ResponseMessage)MessageFactory.readMessage(buffer);
	}

	@Override
	public final byte getKind() {
		return MessageFactory.typeId;
	}
	
	public BaseDeviceMessage() {
	}

	public BaseDeviceMessage(ByteBuffer buffer) {
		super(buffer);
	}

	public void toBytes(ByteBuffer buffer) {
		super.toBytes(buffer);
	}

}
