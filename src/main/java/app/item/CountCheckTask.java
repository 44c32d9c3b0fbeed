/*
 * Runnable that registers a CountCheckListener on the folder, so later folder notices are compared
 * against the child count captured when this task was created.
 */
package app.item;

import app.entity2.FileNode;

final class CountCheckTask implements Runnable {
	final ParentItem owner;
	private final FileNode folder;
	private final int expectedCount;

	CountCheckTask(ParentItem p_owner, FileNode p_folder, int p_expectedCount) {
		owner = p_owner;
		folder = p_folder;
		expectedCount = p_expectedCount;
	}

	@Override
	public final void run() {
		folder.addListener(folder.getSessionContext(),
				new CountCheckListener(this, expectedCount));
	}
}
