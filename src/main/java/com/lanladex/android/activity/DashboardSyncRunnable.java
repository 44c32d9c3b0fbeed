package com.lanladex.android.activity;

/**
 * Account info is refreshed first, so the buttons redrawn afterwards read the new values.
 */
final class DashboardSyncRunnable implements Runnable {
    DashboardSyncRunnable(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void run() {
        activity.getLanladexService().getAccountInfo().refresh();
        DashboardActivity.access$000(activity);
        DashboardActivity.access$100(activity);
        activity.refreshHomeButtons();
    }

    private final DashboardActivity activity;
}
