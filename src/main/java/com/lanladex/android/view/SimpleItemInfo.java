/*
 * Fixed display data for an entry with no backing Torrent: title, subtitle, index and source come
 * from the constructor and never change, and the entry always reports itself available.
 */
package com.lanladex.android.view;

import app.access.ElementEvent;
import app.browser.BrowserHost;
import torrent.Torrent;

/**
 * An item info that only carries display data and has no underlying item.
 */
public final class SimpleItemInfo implements ItemInfo {
    private final String title;

    private final String subtitle;

    private final int index;

    private final BrowserHost source;

    private boolean fetched = false;

    public SimpleItemInfo(BrowserHost source, String title, String subtitle, int index) {
        this.source = source;
        this.title = title;
        this.subtitle = subtitle;
        this.index = index;
    }

    @Override
    public final Torrent getItem() {
        // Always null, so callers that need a Torrent must check for it.
        return null;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final String getSubtitle() {
        return subtitle;
    }

    @Override
    public final void dispatchEvent(Torrent item, ElementEvent e, Object args) {
    }

    @Override
    public final BrowserHost getSource() {
        return source;
    }

    @Override
    public final int getIndex() {
        return index;
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

    @Override
    public final int getHashKey() {
        // Uses Object's identity hash, so two infos with equal fields still get different keys.
        return hashCode();
    }
}
