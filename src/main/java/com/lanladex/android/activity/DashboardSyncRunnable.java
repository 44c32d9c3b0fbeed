/*
 * Marks the cached account info as out of date and then posts the dashboard's UI updates and
 * refreshes its home buttons.
 */
package com.lanladex.android.activity;

final class DashboardSyncRunnable implements Runnable {
    DashboardSyncRunnable(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void run() {
        // No null check here: the service must be bound when this runs.
        activity.getLanladexService().getAccountInfo().invalidate();
        activity.postUiUpdate();
        activity.postUiRefresh();
        activity.refreshHomeButtons();
    }

    private final DashboardActivity activity;
}
