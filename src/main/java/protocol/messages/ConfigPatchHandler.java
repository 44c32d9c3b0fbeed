package protocol.messages;

import app.queue.MetaTransactionResponse;
import net.talletra.ResponseHandler;

/**
 * Receives the transaction answer of a config patch.
 */
public interface ConfigPatchHandler extends ResponseHandler {
	void handle(MetaTransactionResponse response);
}
