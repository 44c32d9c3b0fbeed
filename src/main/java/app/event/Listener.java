/*
 * Two callbacks about a transaction; onStageEvent also receives a FacadeBaseException.
 */
package app.event;

import app.fault.FacadeBaseException;
import app.queue.Transaction;

public interface Listener {

	void onStageEvent(Transaction aRequest, FacadeBaseException aError);

	void onEvent(Transaction aRequest);

}
