/*
 * Runnable, posted to the UI thread by TaskCompletionListener, that refreshes the activity's
 * delegate when one is present.
 */
package com.lanladex.android.activity;

final class RefreshFragmentRunnable implements Runnable
{
	final TaskCompletionListener parent;
	
	RefreshFragmentRunnable(TaskCompletionListener parent)
	{
		this.parent = parent;
	}
	
	@Override
	public final void run() 
	{
		ActivityDelegate fragment = parent.activity.getDelegate();
		if (fragment != null)
		{
			fragment.refresh();
		}
	}
}
