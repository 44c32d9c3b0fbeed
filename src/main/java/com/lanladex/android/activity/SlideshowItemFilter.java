/*
 * Item provider for the slideshow that applies the folder provider's selection only to items of
 * type 0 and keeps every other entry. A failed check drops the item instead of failing the whole
 * listing.
 */
package com.lanladex.android.activity;

import app.error.FlaggedException;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.ItemInfo;

import app.browser.FolderItemProvider;
import torrent.TorrentSession;
import protocol.ConnectionException;

/**
 * Filters the items shown in the slideshow
 */
final class SlideshowItemFilter extends FolderItemProvider
{

    final SlideshowActivity activity;

    SlideshowItemFilter(SlideshowActivity slideshowactivity, LanladexService wualaservice, TorrentSession directory)
    {
        super(wualaservice, directory, false);
        activity = slideshowactivity;
    }

    @Override
    public final boolean selectItem(ItemInfo iteminfo)
    {
        boolean flag;
        try
        {
            flag = true;
            // Entries with no item, or with any type other than 0, pass without the folder check;
            // a type-0 item that the superclass rejects is dropped.
            if(iteminfo.getItem() != null && iteminfo.getItem().getType() == 0 && !super.selectItem(iteminfo))
            {
                flag = false;
            }
        }
        catch(FlaggedException connectionexception)
        {
            // A FlaggedException during the check counts as not selected.
            flag = false;
        }
        return flag;
    }
}
