package protocol.messages;

import net.talletra.ResponseHandler;

/**
 * Receives the single int of a type 65 reply.
 */
public interface TimeSyncHandler extends ResponseHandler {
	void handle(int value);
}
