/*
 * Connection action that refreshes the dashboard's home buttons whenever it is executed.
 */
package com.lanladex.android.activity;

import app.device3.ConnectionAction;

final class DashboardStateListener implements ConnectionAction {
    DashboardStateListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void execute() {
        activity.refreshHomeButtons();
    }

    private final DashboardActivity activity;
}
