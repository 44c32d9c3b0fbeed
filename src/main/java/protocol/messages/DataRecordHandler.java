package protocol.messages;

import app.queue.MetaTransactionResponse;
import net.talletra.ResponseHandler;

/**
 * Receives the transaction answer of a data record request.
 */
public interface DataRecordHandler extends ResponseHandler {
	void handle(MetaTransactionResponse response);
}
