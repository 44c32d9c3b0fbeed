package com.lanladex.android.activity;

import session.SessionListener;

/**
 * Session start and session end both run the same two DashboardActivity.access$000 and access$100
 * calls.
 */
final class DashboardRefreshListener implements SessionListener {
    DashboardRefreshListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void onSessionStarted() {
        DashboardActivity.access$000(activity);
        DashboardActivity.access$100(activity);
    }

    @Override
    public final void onSessionEnded() {
        DashboardActivity.access$000(activity);
        DashboardActivity.access$100(activity);
    }

    private final DashboardActivity activity;
}
