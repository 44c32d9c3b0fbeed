package com.lanladex.android.activity;

import android.widget.Button;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;

import app.access.TextRecord;
import app.codec2.Formats;
import app.error.FlaggedException;

/**
 * Sets the My Files button label, so it must run on the UI thread. The label is the root folder
 * alias if present, else the name of the user logged in, or the plain files label when there is
 * no session.
 */
final class DashboardFilesButtonUpdater implements Runnable {
    DashboardFilesButtonUpdater(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void run() {
        Button fileButton = activity.findViewById(R.id.home_btn_myfiles);
        LanladexService service = activity.getLanladexService();
        if (service != null && service.hasSession()) {
            String s;
            try {
                TextRecord alias = service.getAccount().getRootFolder().getScope();
                s = alias != null ? alias.getText() : AppPreferences.getUsername(activity);
            } catch (FlaggedException e) {
                // fall back to the name of the user logged in
                s = AppPreferences.getUsername(activity);
            }
            fileButton.setText(Formats.ellipsize(s));
        } else {
            fileButton.setText(R.string.files);
        }
    }

    private final DashboardActivity activity;
}
