package com.lanladex.android.view;

import app.browser.BrowserHost;
import app.callback.EventListener;
import torrent.Torrent;

/**
 * Describes an element for display, together with its source and availability.
 */
public interface ItemInfo extends EventListener {
    /**
     * May be null when the entry only carries display data, as in SimpleItemInfo.
     */
    public Torrent getItem();

    public String getTitle();

    public String getSubtitle();

    public int getHashKey();

    public BrowserHost getSource();

    public int getIndex();

    public boolean isAvailable();
}
