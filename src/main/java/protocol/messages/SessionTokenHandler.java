package protocol.messages;

import app.queue.MetaTransactionResponse;
import net.talletra.ResponseHandler;

/**
 * Receives the transaction answer of a session token request.
 */
public interface SessionTokenHandler extends ResponseHandler {
	void handle(MetaTransactionResponse response);
}
