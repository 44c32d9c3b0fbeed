/*
 * Transfer listener for the slideshow: every element event, whatever its item or kind, schedules a
 * slide refresh. runOnUiThread makes the refresh run on the UI thread whichever thread delivers
 * the event.
 */
package com.lanladex.android.activity;

import app.access.ElementEvent;
import app.item.LazyItem;
import app.transfer.TransferListener;

final class SlideshowUpdateListener
    implements TransferListener
{

    final SlideshowActivity activity;

    SlideshowUpdateListener(SlideshowActivity slideshowactivity)
    {
        activity = slideshowactivity;
    }

    @Override
    public final void onElementEvent(LazyItem item, ElementEvent elementevent, Object obj)
    {
        activity.runOnUiThread(new SlideshowRefreshRunnable(this));
    }
}
