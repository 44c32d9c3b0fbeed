/*
 * Runs one deferred admin-role unlock: the group and role captured at construction are applied
 * through unlockWithAdminRole when an executor runs the task.
 */
package app.entity2;

import app.group.GroupElement;
import app.group.Role;

final class DeferredLoadTask implements Runnable {

	final DeferredLoadListener owner;
	private final GroupElement request;
	private final Role result;

	DeferredLoadTask(DeferredLoadListener resourceStateListener2, GroupElement res,
			Role r) {
		this.owner = resourceStateListener2;
		this.request = res;
		this.result = r;
	}

	@Override
	public final void run() {
		try {
			request.unlockWithAdminRole(result);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the executing thread still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}
}
