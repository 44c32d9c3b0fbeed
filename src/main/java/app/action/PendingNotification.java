package app.action;

import app.access.ElementKey;

/**
 * Represents a notification that is pending
 */
public final class PendingNotification
{
	/**
	 * The watcher that is watching this action
	 */
	private Watcher subscription;
	
	public Action action;
	
	private boolean done;

	public PendingNotification(Watcher watcher, Action action) {
		this.subscription = watcher;
		this.action = action;
	}
	
	public final synchronized boolean isDone() {
		return done;
	}
	
	/**
	 * @return its action hash
	 */
	public final int hashCode() {
		return action.hashCode();
	}
	
	/**
	 * Two notifications for the same action are equal even when their watchers differ.
	 */
	public final boolean equals(Object obj) {
		return ((PendingNotification) obj).action.equals(this.action);
	}

	public final synchronized ElementKey getTarget() {
		return action.getTarget();
	}

	/**
	 * Makes completion idempotent: the tick is reported to the subscription at most once.
	 */
	public final synchronized void completeIfPending() {
		if (!done)
			complete();
	}
	
	/**
	 * Marks this notification done and reports the action's tick to the subscription
	 */
	public final synchronized void complete() {
		this.done = true;
		subscription.addPendingCounted(action.getTick());
	}
}
