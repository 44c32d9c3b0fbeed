/*
 * Base for this package's requests: getKind is fixed to the shared content kind byte, and
 * serialization defers entirely to RoutedMessage.
 */
package messages3;

import app.common.RoutedMessage;

import java.nio.ByteBuffer;

public abstract class BaseMessage extends RoutedMessage {

	@Override
	public final byte getKind() {
		return MessageTypes.contentType;
	}
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
	}


}
