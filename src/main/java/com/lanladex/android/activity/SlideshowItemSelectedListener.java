/*
 * Keeps the SlideshowActivity in step with its gallery. Each selection sets the current
 * full-screen view, the current item and the title; losing the selection clears the item and
 * closes the activity.
 */
package com.lanladex.android.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lanladex.android.view.ItemInfo;
import com.lanladex.android.view.LanladexFullScreenView;

final class SlideshowItemSelectedListener
    implements android.widget.AdapterView.OnItemSelectedListener
{

    final SlideshowActivity activity;

    SlideshowItemSelectedListener(SlideshowActivity slideshowactivity)
    {
        activity = slideshowactivity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l1)
    {
        // Assumes every gallery child view is a LanladexFullScreenView, or the cast throws.
        activity.gallery.setCurrentView((LanladexFullScreenView)view);
        ItemInfo iteminfo = activity.getSlideAdapter().getEntry(i);
        // An entry without an item clears currentItem and sets an empty title, so code that reads
        // currentItem must allow null.
        if(iteminfo != null && iteminfo.getItem() != null)
        {
            activity.currentItem = iteminfo.getItem();
            activity.updateTitle();
            return;
        } else
        {
            activity.currentItem = null;
            activity.setTitle("");
            return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterview)
    {
        // With nothing selected there is no slide to show, so the slideshow closes.
        activity.currentItem = null;
        activity.finish();
    }
}
