/*
 * Runnable that refreshes the activity's tree fragment and skips the call when that fragment is
 * null.
 */
package com.lanladex.android.activity;

final class RefreshTreeRunnable implements Runnable
{
	final FragmentedListActivity activity;
	RefreshTreeRunnable(FragmentedListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		if (activity.treeFragment != null) {
			activity.treeFragment.refresh();
		}
	}

}
