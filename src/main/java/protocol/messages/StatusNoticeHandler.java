package protocol.messages;

import app.queue.MetaTransactionResponse;
import net.talletra.ResponseHandler;

/**
 * Receives the answer to a transaction: the server's response, or a remote or connection error.
 */
public interface StatusNoticeHandler extends ResponseHandler {
	void handle(MetaTransactionResponse response);
}
