/*
 * Transfer listener that reacts only to GENERAL element events by posting the dashboard's UI
 * update and refresh and refreshing its view on the UI thread.
 */
package com.lanladex.android.activity;

import app.access.ElementEvent;
import app.item.LazyItem;
import app.transfer.TransferListener;

final class DashboardGeneralChangeListener implements TransferListener {
    DashboardGeneralChangeListener(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void onElementEvent(LazyItem lazyitem, ElementEvent elementevent, Object obj) {
        // Every other event kind is ignored.
        if (ElementEvent.GENERAL.equals(elementevent)) {
            activity.postUiUpdate();
            activity.postUiRefresh();
            activity.refreshViewOnUiThread();
        }
    }

    private final DashboardActivity activity;
}
