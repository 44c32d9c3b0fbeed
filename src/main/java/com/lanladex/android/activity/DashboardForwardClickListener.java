/*
 * Click handler that empties the navigation stack, shows the dashboard's contacts home and plays a
 * slide-from-left transition.
 */
package com.lanladex.android.activity;

import android.view.View;

import com.lanladex.android.R;

final class DashboardForwardClickListener implements
    android.view.View.OnClickListener {
    DashboardForwardClickListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void onClick(View view) {
        activity.getLanladexApplication().getNavigationStack().clear();
        activity.showContactsHome();
        // Called after showContactsHome so the override applies to the transition just requested.
        activity.overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_left);
    }

    private final DashboardActivity activity;
}
