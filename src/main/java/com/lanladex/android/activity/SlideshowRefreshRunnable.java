/*
 * Runs refreshSlides on the activity of its SlideshowUpdateListener; that listener posts it to the
 * UI thread.
 */
package com.lanladex.android.activity;

final class SlideshowRefreshRunnable
    implements Runnable
{

    final SlideshowUpdateListener listener;

    SlideshowRefreshRunnable(SlideshowUpdateListener slideshowupdatelistener)
    {
        listener = slideshowupdatelistener;
    }

    @Override
    public final void run()
    {
        listener.activity.refreshSlides();
    }
}
