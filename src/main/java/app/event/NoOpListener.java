/*
 * Implements both Listener callbacks with empty bodies, so any transaction or fault passed in is
 * ignored.
 */
package app.event;

import app.fault.FacadeBaseException;
import app.queue.Transaction;

public final class NoOpListener implements Listener {

    @Override
    public final void onStageEvent(Transaction aRequest, FacadeBaseException aNote) {
    }

    @Override
    public final void onEvent(Transaction aRequest) {
    }
}
