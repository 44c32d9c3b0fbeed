/*
 * Updates the dashboard's devices button when run.
 */
package com.lanladex.android.activity;

final class DashboardUpdateRunnable implements Runnable {
    DashboardUpdateRunnable(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void run() {
        activity.updateDevicesButton();
    }

    private final DashboardActivity activity;
}
