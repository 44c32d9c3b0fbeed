package protocol.messages;

import app.lock.BaseMessage;

/**
 * Message 1460. It has no fields of its own: the fields it is read with are kept and written back
 * unchanged.
 */
public final class ConfigMessage extends BaseMessage {

	@Override
	public final short getTypeId() {
		return 1460;
	}
}
