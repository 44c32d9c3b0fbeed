/*
 * Dialog button handler that starts the auto-upload wizard from the dashboard, whatever button
 * index it receives.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.lanladex.android.activity.autouploadwizard.AutoUploadWizardActivity;

final class OpenAutoUploadWizardListener implements DialogInterface.OnClickListener {
 
	OpenAutoUploadWizardListener(DashboardActivity dashboardactivity) {
		activity = dashboardactivity;
	}


	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		Intent i1 = new Intent(activity, AutoUploadWizardActivity.class);
		// The dashboard itself is the Context, so the wizard opens in the same task.
		activity.startActivity(i1);
	}

	private final DashboardActivity activity;
}
