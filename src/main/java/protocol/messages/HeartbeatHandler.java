package protocol.messages;

import net.talletra.ResponseHandler;

/**
 * Receives the optional byte slice of a type 85 reply; null when the server sent none.
 */
public interface HeartbeatHandler extends ResponseHandler {
	void elementUpdated(ByteSlice data);
}
