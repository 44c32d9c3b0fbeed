/*
 * Cancel handler that records the app version code and then, if the photo upload question is still
 * pending, clears that flag and asks it.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

import com.lanladex.android.AppPreferences;

final class DashboardCancelListener implements
    android.content.DialogInterface.OnCancelListener {
    DashboardCancelListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        AppPreferences.storeAppVersionCode(activity);
        if (AppPreferences.shouldAskPhotoUpload(activity.getActivity())) {
            // The flag is cleared before asking, so the question is put only once.
            AppPreferences.clearAskPhotoUpload(activity.getActivity());
            activity.askCameraUpload();
        }
    }

    private final DashboardActivity activity;
}
