/*
 * Delayed task that calls scheduleRefresh again on the listener's owning ParentItem.
 */
package app.item;

final class RefreshTask implements Runnable {
	final RefreshListener owner;

	RefreshTask(RefreshListener p_owner) {
		owner = p_owner;
	}

	@Override
	public final void run() {
		owner.owner.scheduleRefresh();
	}
}
