/*
 * Runnable that hides the list's loading state. When the activity has folder state, it dismisses
 * that state's loading indicator and hides the loading view if the view exists.
 */
package com.lanladex.android.activity;

import android.view.View;

import com.lanladex.android.R;

final class HideLoadingRunnable implements Runnable
{
	final FragmentedListActivity activity;
	
	HideLoadingRunnable(FragmentedListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Without folder state nothing changes, not even the view.
		if (activity.getFolderState() != null)
		{
			activity.getFolderState().dismissLoading();
			View loadingView = activity.findViewById(R.id.list_loading_view);
			if (loadingView != null)
			{
				loadingView.setVisibility(View.GONE);
			}
		}
	}
}
