/*
 * OK handler with the same steps as the cancel handler: it stores the version code and asks the
 * pending photo upload question once, clearing its flag first.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

import com.lanladex.android.AppPreferences;

final class DashboardConfirmClickListener implements
    android.content.DialogInterface.OnClickListener {
    DashboardConfirmClickListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        AppPreferences.storeAppVersionCode(activity);
        if (AppPreferences.shouldAskPhotoUpload(activity.getActivity())) {
            AppPreferences.clearAskPhotoUpload(activity.getActivity());
            activity.askCameraUpload();
        }
    }

    private final DashboardActivity activity;
}
