/*
 * Pairs a TorrentSession with its HomeScope and an expanded flag, which is the only field that can
 * change after construction.
 */
package ui.adapter;

import com.lanladex.android.activity.HomeScope;

import torrent.TorrentSession;

public final class ItemHolder {
    public final TorrentSession item;
    public final HomeScope scope;
    public boolean expanded;

    public ItemHolder(TorrentSession item, HomeScope scope, boolean expanded) {
        this.item = item;
        this.scope = scope;
        this.expanded = expanded;
    }

    @Override
    public final String toString() {
        // Needs a non-null item, since its hash and name are read.
        return "ItemHolder [item=" + this.item.hashCode() + " " + this.item.getName() + ", scope=" + this.scope + ", expanded=" + this.expanded + "]";
    }
}
