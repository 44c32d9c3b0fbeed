/*
 * Event listener that ignores the event's details and, for every dispatched event, posts a
 * RefreshFragmentRunnable to the activity's UI thread.
 */
package com.lanladex.android.activity;

import app.access.ElementEvent;
import app.callback.EventListener;
import torrent.Torrent;

final class TaskCompletionListener implements EventListener
{
	final FragmentedListActivity activity;
	TaskCompletionListener(FragmentedListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void dispatchEvent(Torrent from, ElementEvent evt, Object prm)
	{
		// The refresh is moved onto the UI thread through runOnUiThread, whatever thread
		// dispatches the event.
		activity.runOnUiThread(new RefreshFragmentRunnable(this));
	}
}
