package protocol.messages;

import net.talletra.ResponseHandler;

/**
 * Receives the optional byte slice of a type 7 reply; null when the server sent none.
 */
public interface AcknowledgementHandler extends ResponseHandler {
	void elementRemoved(ByteSlice data);
}
