package protocol.messages;

import app.queue.MetaTransactionResponse;
import net.talletra.ResponseHandler;

/**
 * Receives the transaction answer of a search query.
 */
public interface QueryReplyHandler extends ResponseHandler {
	void handle(MetaTransactionResponse response);
}
