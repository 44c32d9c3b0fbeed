/*
 * Forwards each Listener callback to every element of listeners in list order, passing the
 * transaction and fault on unchanged.
 */
package app.event;

import app.fault.FacadeBaseException;
import app.queue.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class CompositeListener implements Listener {
	
	public List<Listener> listeners = new ArrayList<Listener>();

	@Override
	public final void onStageEvent(Transaction aRequest, FacadeBaseException aNote) {
		// An exception thrown by one listener ends the loop, so the listeners after it are not
		// called.
		for (Listener aListener : listeners) {
			aListener.onStageEvent(aRequest, aNote);
		}
	}

	@Override
	public final void onEvent(Transaction aRequest) {
		for (Listener aListener : listeners) {
			aListener.onEvent(aRequest);
		}
	}

}
