/*
 * Delayed task that feeds the owning ParentItem a GENERAL event for its own node, which refreshes
 * its child provider; lookup failures are dropped.
 */
package app.item;

import app.access.ElementEvent;
import app.error.FlaggedException;

final class NotifyTask implements Runnable {
	final CountCheckListener parent;

	NotifyTask(CountCheckListener p_parent) {
		parent = p_parent;
	}

	@Override
	public final void run() {
		try {
			parent.task.owner.onElementEvent(
					parent.task.owner.createThumbnailCache(),
					ElementEvent.GENERAL, null);
		} catch (FlaggedException e) {
			// Ignore
		}
	}
}
