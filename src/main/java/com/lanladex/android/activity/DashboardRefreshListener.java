package com.lanladex.android.activity;

import session.SessionListener;

/**
 * A pending and a completed session change both post the same two button updates, postUiUpdate
 * and postUiRefresh.
 */
final class DashboardRefreshListener implements SessionListener {
    DashboardRefreshListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void onPendingChanged() {
        activity.postUiUpdate();
        activity.postUiRefresh();
    }

    @Override
    public final void onChanged() {
        activity.postUiUpdate();
        activity.postUiRefresh();
    }

    private final DashboardActivity activity;
}
