package protocol.messages;

import net.talletra.ResponseHandler;

/**
 * Receives the optional byte slice of a type 87 reply; null when the server sent none.
 */
public interface RegistrationHandler extends ResponseHandler {
	void handle(ByteSlice data);
}
