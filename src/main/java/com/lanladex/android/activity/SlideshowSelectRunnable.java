package com.lanladex.android.activity;

/**
 * Reloads the slideshow items and selects the current item in the gallery
 */
final class SlideshowSelectRunnable
    implements Runnable
{

    final SlideshowActivity activity;

    SlideshowSelectRunnable(SlideshowActivity slideshowactivity)
    {
        activity = slideshowactivity;
    }

    @Override
    public final void run()
    {
        // Does nothing while the activity has no slide adapter, and selects nothing when the
        // refreshed adapter is empty.
        if(activity.getSlideAdapter() != null)
        {
            activity.getSlideAdapter().refresh();
            if(activity.getSlideAdapter().getCount() > 0)
            {
                // Without a current item the first slide, index 0, is selected.
                int j = 0;
                if(activity.currentItem != null)
                {
                    // The current item is looked up by its getPieceState value, and indexOf's
                    // result goes straight to setSelection.
                    j = activity.getSlideAdapter().indexOf(activity.currentItem.getPieceState());
                }
                // The false argument selects the slide without animation.
                activity.gallery.setSelection(j, false);
            }
        }
    }
}
