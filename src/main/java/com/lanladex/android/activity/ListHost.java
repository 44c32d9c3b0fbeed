package com.lanladex.android.activity;

import android.app.Activity;

/**
 * Contract through which other classes, such as BoundServiceConnection, drive a list screen's
 * refresh and service sync.
 */
public interface ListHost
{
	Activity getActivity();
	
	void showProgress();
	
	void syncWithService();

	void reloadItems();

	void refresh();
	
}
