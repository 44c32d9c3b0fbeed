/*
 * Updates the dashboard's contacts button, but only while the service is bound and logged in;
 * otherwise it does nothing.
 */
package com.lanladex.android.activity;

import com.lanladex.android.service.LanladexService;

final class DashboardRefreshRunnable implements Runnable {
    DashboardRefreshRunnable(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void run() {
        LanladexService wualaservice = activity.getLanladexService();
        if (wualaservice != null && wualaservice.isLoggedIn())
            activity.updateContactsButton();
    }

    private final DashboardActivity activity;
}
