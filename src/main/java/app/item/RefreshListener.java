/*
 * Transfer listener that answers any element event by scheduling a delayed RefreshTask, which
 * retries the owner's refresh scheduling.
 */
package app.item;

import app.access.ElementEvent;
import app.transfer.TransferListener;
import pool.TaskExecutor;

final class RefreshListener implements TransferListener {
	final ParentItem owner;

	RefreshListener(ParentItem p_owner) {
		owner = p_owner;
	}

	/**
	 * Queue a refresh after a fixed delay.
	 *
	 */
	@Override
	public final void onElementEvent(LazyItem child, ElementEvent event, Object data) {
		TaskExecutor.instance.schedule(0, 2000, new RefreshTask(this));
	}
}
