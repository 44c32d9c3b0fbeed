package protocol.messages;

import app.access.ElementKey;
import app.stamp.ElementStamp;
import net.talletra.ResponseHandler;

/**
 * Receives an owner's highest stamp and the element stamps reported for it.
 */
public interface ErrorReportHandler extends ResponseHandler {
	void handle(ElementKey owner, int maxStamp, ElementStamp[] stamps);
}
