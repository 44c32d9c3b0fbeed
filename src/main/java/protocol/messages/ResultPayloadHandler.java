package protocol.messages;

import app.stamp.ElementStamp;
import net.talletra.ResponseHandler;

/**
 * Receives the element stamp of a result reply.
 */
public interface ResultPayloadHandler extends ResponseHandler {
	void elementUpdated(ElementStamp stamp);
}
