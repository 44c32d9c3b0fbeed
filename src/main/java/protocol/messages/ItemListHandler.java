package protocol.messages;

import app.stamp.ElementStamp;
import net.talletra.ResponseHandler;

/**
 * Receives the element stamps of an item list reply.
 */
public interface ItemListHandler extends ResponseHandler {
	void handle(ElementStamp[] stamps);
}
