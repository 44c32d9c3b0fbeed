/*
 * Handles a dialog button by opening a system settings screen and then passing the activity to
 * LoginActivity.onConnectionDialogClosed.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	OpenSettingsClickListener(LoginActivity loginActivity) {
		this.activity = loginActivity;
	}

	public final void onClick(DialogInterface dialogInterface, int i) {
		// API level 11 and above opens the general settings screen; lower levels open the wireless
		// settings screen.
		activity.startActivity(new Intent(Build.VERSION.SDK_INT >= 11 ? Settings.ACTION_SETTINGS : Settings.ACTION_WIRELESS_SETTINGS));
		LoginActivity.onConnectionDialogClosed(activity);
	}
}
