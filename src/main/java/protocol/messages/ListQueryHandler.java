package protocol.messages;

import app.queue.MetaTransactionResponse;
import net.talletra.ResponseHandler;

/**
 * Receives the transaction answer of a list query.
 */
public interface ListQueryHandler extends ResponseHandler {
	void handle(MetaTransactionResponse response);
}
