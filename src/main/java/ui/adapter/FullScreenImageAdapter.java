/*
 * Supplies full-screen image views for the host's entries and caches them by position while the
 * host reports loading. getView prepares the requested position and its two neighbours through
 * prepareView. prepareView reuses a cached view already showing the same Torrent, or inflates and
 * loads a new one. getView then releases cached views outside that window that are not on screen.
 * When the host is not loading, every call inflates a fresh, unloaded view and leaves the cache
 * untouched.
 */
package ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanladex.android.R;
import com.lanladex.android.view.ItemInfo;
import com.lanladex.android.view.LanladexFullScreenView;

import torrent.ItemKey;
import torrent.Torrent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.browser.BrowserHost;

public final class FullScreenImageAdapter extends BaseAdapter {
    private BrowserHost source;
    /**
     * Maps a list position to its prepared view; prepareView removes a view from its old key
     * before re-adding it, so a view sits under one key at a time.
     */
    private final Map<Integer, LanladexFullScreenView> viewCache;
    private LayoutInflater inflater;

    @Override
    public final Object getItem(int position) {
        return this.getEntry(position);
    }

    public FullScreenImageAdapter(BrowserHost host) {
        source = host;
        viewCache = new HashMap<>();
        inflater = (LayoutInflater) host.getService().getSystemService("layout_inflater");
    }

    @Override
    public final int getCount() {
        return source.getCurrentFolderId();
    }

    public final ItemInfo getEntry(int index) {
        return source.getItem(index);
    }

    @Override
    public final long getItemId(int index) {
        return source.getItem(index).getHashKey();
    }

    /** Returns the position of the entry with the given state, or 0 if there is none. */
    public final int indexOf(ItemKey state) {
        int index;
        for(index = 0; index < source.getCurrentFolderId(); ++index) {
            // Entries with no Torrent are skipped; a miss returns the same 0 as a match at the
            // first position.
            Torrent item = source.getItem(index).getItem();
            if(item != null && item.getPieceState().equals(state)) {
                return index;
            }
        }

        return 0;
    }

    private void prepareView(int index, ViewGroup vg) {
        // Out-of-range neighbours, such as index - 1 when index is 0, and positions already cached
        // are left alone.
        if(index < 0 || index >= this.getCount() || viewCache.containsKey(index)) {
            return;
        }
        Torrent target = this.getEntry(index).getItem();
        if (target != null) {
            Iterator<Map.Entry<Integer, LanladexFullScreenView>> it = viewCache.entrySet().iterator();
            LanladexFullScreenView view = null;

            // A cached view already loaded with this Torrent is moved to the new position instead
            // of being loaded again.
            while (it.hasNext()) {
                Map.Entry<Integer, LanladexFullScreenView> e = it.next();
                if (target.equals(e.getValue().getItem())) {
                    view = e.getValue();
                    it.remove();
                    break;
                }
            }

            if (view == null) {
                view = (LanladexFullScreenView) this.inflateView(vg);
                view.load(target, source.getService().getSlideshowLoader());
            }

            viewCache.put(index, view);

        } else {
            // For an entry with no Torrent, the first cached view that is currently shown is moved
            // to this position; nothing is inflated, so the position may stay uncached.
            Iterator<Map.Entry<Integer, LanladexFullScreenView>> it = viewCache.entrySet().iterator();
            LanladexFullScreenView view = null;
            while (it.hasNext()) {
                Map.Entry<Integer, LanladexFullScreenView> e = it.next();
                if (e.getValue().isShown()) {
                    view = e.getValue();
                    it.remove();
                    break;
                }
            }

            if (view != null) {
                viewCache.put(index, view);
            }
        }
    }

    private View inflateView(ViewGroup view) {
        return this.inflater.inflate(R.layout.full_screen_image, view, false);
    }

    @Override
    public final View getView(int index, View convertView, ViewGroup vg) {
        LanladexFullScreenView view;
        if(source.isLoading()) {
            this.prepareView(index, vg);
            this.prepareView(index + 1, vg);
            this.prepareView(index - 1, vg);

            Iterator<Map.Entry<Integer, LanladexFullScreenView>> it = viewCache.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Integer, LanladexFullScreenView> entry = it.next();
                // Example: for index 5, keys 4 to 6 stay; any other key is released and dropped
                // unless its view is currently shown.
                if((entry.getKey() < index - 1 || entry.getKey() > index + 1) && !(entry.getValue().isShown())) {
                    entry.getValue().release();
                    it.remove();
                }
            }

            view = viewCache.get(index);
            if(view == null) {
                // On a cache miss, every off-screen cached view is released, and a plain inflated
                // view with nothing loaded into it is returned.
                this.recycleViews(false);
                convertView = inflateView(vg);
            } else {
                view.disableScroll();
                convertView = view;
            }
        } else {
            convertView = this.inflateView(vg);
        }

        return convertView;
    }

    public final void recycleViews(boolean recycleAll) {
        Iterator<Map.Entry<Integer, LanladexFullScreenView>> it = viewCache.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry<Integer, LanladexFullScreenView> entry = it.next();
            // With recycleAll false, only views not shown are released; true releases every cached
            // view and empties the map.
            if(!entry.getValue().isShown() || recycleAll) {
                entry.getValue().release();
                it.remove();
            }
        }
    }

    public final void refresh() {
        source.refresh();
        this.notifyDataSetChanged();
    }
}
