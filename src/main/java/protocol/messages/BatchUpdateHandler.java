package protocol.messages;

import app.queue.MetaTransactionResponse;
import net.talletra.ResponseHandler;

/**
 * Receives the transaction answer of a batch update.
 */
public interface BatchUpdateHandler extends ResponseHandler {
	void handle(MetaTransactionResponse response);
}
