package app.report.model;

import net.talletra.ResponseHandler;

/**
 * Listener for the problem packet response.
 */
public interface ProblemListener extends ResponseHandler {
	/**
	 * Called from ProblemAckPacket.handle, with this listener as the handler.
	 */
	void handleProblem();
}
