/*
 * Dialog button handler that turns photo upload off in the preferences, whatever button index it
 * receives.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

import com.lanladex.android.AppPreferences;

final class DashboardDialogClickListener implements
    android.content.DialogInterface.OnClickListener {
    DashboardDialogClickListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // The button index is ignored; every button wired to this listener disables upload.
        AppPreferences.setPhotoUploadEnabled(activity.getActivity(), false);
    }

    private final DashboardActivity activity;
}
