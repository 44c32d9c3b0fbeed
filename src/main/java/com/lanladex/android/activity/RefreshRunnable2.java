/*
 * Runnable that asks the settings activity to update its storage usage display each time it runs.
 */
package com.lanladex.android.activity;

final class RefreshRunnable2 implements Runnable
{
	final AndroidPreferences preferences;

	RefreshRunnable2(final AndroidPreferences preferences)
	{
		this.preferences = preferences;
	}

	@Override
	public final void run()
	{
		this.preferences.updateStorageUsage();
	}//run()

}//RefreshRunnable2
