package com.lanladex.android.activity;

import session.SessionListener;

/**
 * Session start and session end both post the same two button updates, postUiUpdate and
 * postUiRefresh.
 */
final class DashboardRefreshListener implements SessionListener {
    DashboardRefreshListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void onSessionStarted() {
        activity.postUiUpdate();
        activity.postUiRefresh();
    }

    @Override
    public final void onSessionEnded() {
        activity.postUiUpdate();
        activity.postUiRefresh();
    }

    private final DashboardActivity activity;
}
