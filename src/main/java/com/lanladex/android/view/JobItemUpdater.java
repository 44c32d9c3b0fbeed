/*
 * Runnable that refreshes its JobItemView's child views, doing nothing while the view has no job.
 */
package com.lanladex.android.view;

final class JobItemUpdater implements Runnable {
	
	final JobItemView owner;
	
	JobItemUpdater(JobItemView owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		if (this.owner.job != null) {
			this.owner.updateViews();
		}
	}
}
