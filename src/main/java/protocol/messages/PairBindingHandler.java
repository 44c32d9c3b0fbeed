package protocol.messages;

import net.talletra.ResponseHandler;

/**
 * Receives the optional byte slice of a type 9 reply; null when the server sent none.
 */
public interface PairBindingHandler extends ResponseHandler {
	void handleBinding(ByteSlice data);
}
