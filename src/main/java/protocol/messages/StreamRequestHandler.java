package protocol.messages;

import net.talletra.ResponseHandler;

/**
 * Told when a stream request has been carried out; the reply holds no data.
 */
public interface StreamRequestHandler extends ResponseHandler {
	void onFinish();
}
