/*
 * Clearance listener that recounts the owner's matching children on each pending or update notice.
 * It compares the result with the count captured when the check was scheduled, and a difference
 * queues a delayed NotifyTask. Ready notices are ignored.
 */
package app.item;

import app.clearance.ClearanceListener;
import app.entity2.FileNode;
import app.error.FlaggedException;
import errors.ElementException;
import pool.TaskExecutor;

final class CountCheckListener implements ClearanceListener {
	final CountCheckTask task;
	private final int expectedCount;

	CountCheckListener(CountCheckTask p_task, int p_expectedCount) {
		task = p_task;
		expectedCount = p_expectedCount;
	}

	@Override
	public final void onReady(FileNode node) {
		// Ignore
	}

	@Override
	public final void onPending(FileNode folder, boolean isMutable) {
		onUpdate(folder, isMutable);
	}

	@Override
	public final void onUpdate(FileNode folder, boolean isMutable) {
		try {
			int found = task.owner.createThumbnailCache()
					.countMatching(true, task.owner.getListener());

			// Equal counts need no action. A mismatch, for example 3 captured and 4 found, queues
			// the notify through the executor; lookup and element errors skip the check silently.
			if (found != expectedCount) {
				TaskExecutor.instance
						.schedule(0, 2000, new NotifyTask(this));
			}
		} catch (FlaggedException e) {
			// Ignore
		} catch (ElementException e) {
			// Ignore
		}
	}
}
