/*
 * Opens the send-log dialog when its preference is clicked. Each click builds a fresh dialog on
 * the settings activity and is reported as handled.
 */
package com.lanladex.android.activity;

import android.preference.Preference;

import com.lanladex.android.dialog.SendLogDialog;

final class ShowDialogClickListener2 implements Preference.OnPreferenceClickListener
{
	final AndroidPreferences preferences;

	ShowDialogClickListener2(final AndroidPreferences pPreferences)
	{
		this.preferences = pPreferences;
	}//ShowDialogClickListener2()

	@Override
	public final boolean onPreferenceClick(Preference pPreference)
	{
		final SendLogDialog dialog = new SendLogDialog(this.preferences);
		dialog.show();

		return true;
	}//onPreferenceClick()

}//ShowDialogClickListener2
