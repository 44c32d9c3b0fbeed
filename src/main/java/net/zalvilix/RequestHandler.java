/*
 * The three asynchronous requests, each answered through the listener passed in; RemoteCallService
 * implements them by submitting one request record per call.
 */
package net.zalvilix;

import app.access.ElementKey;
import app.access.MachineId;
import app.lock.request.Signature2;

public interface RequestHandler {
	void handleJob(ItemsListener listener, Signature2 signRange);
	
	void handleEvent(
		EventListener listener, Signature2 signRange);
	
	void handleBatch(BatchListener listener, ElementKey[] idKeys,
		MachineId id, Signature2 version);
}
