/*
 * Turns a BrowserHost's entries into list rows with an icon, a title and a subtitle, and asks that
 * host for the count, items, ids, loading state and current folder. isEnabled decides whether a
 * row is enabled, and that result sets both the icon and the text colors. getView and bindView
 * share the same row-reuse and holder-caching helpers. reload asks the host to refresh before
 * notifying observers, so redrawn rows read the host's new data.
 */
package ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.R;
import com.lanladex.android.view.ItemIcons;
import com.lanladex.android.view.ItemInfo;
import com.lanladex.android.view.SimpleItemInfo;

import app.access.Privilege;
import app.browser.BrowserHost;
import app.error.FlaggedException;

import torrent.DownloadableTorrent;
import torrent.TorrentSession;

public final class FileBrowserAdapter extends BaseAdapter {
    /**
     * When true, an entry whose item is a DownloadableTorrent is disabled unless the entry is a
     * SimpleItemInfo.
     */
    private boolean restrictLocked;
    private BrowserHost source;
    private LayoutInflater inflater;

    @Override
    public final Object getItem(int position) {
        return this.getEntry(position);
    }

    public FileBrowserAdapter(BrowserHost host, boolean restrictLocked) {
        this.source = host;
        this.restrictLocked = restrictLocked;
        this.inflater = (LayoutInflater) host.getService().getSystemService("layout_inflater");
    }

    @Override
    public final boolean isEnabled(int position) {
        ItemInfo entry;
        // A SimpleItemInfo entry is always enabled; any other entry is disabled only when
        // restrictLocked is set and its item is a DownloadableTorrent.
        return (entry = this.getEntry(position)) instanceof SimpleItemInfo || !this.restrictLocked || !(entry.getItem() instanceof DownloadableTorrent);
    }

    @Override
    public final int getCount() {
        // The row count is whatever the host's getCurrentFolderId returns.
        return source.getCurrentFolderId();
    }

    public final ItemInfo getEntry(int position) {
        return source.getItem(position);
    }

    @Override
    public final boolean isEmpty() {
        // Reports empty only while the host is loading and holds no items; zero items outside
        // loading is not empty.
        return source.isLoading() && this.getCount() == 0;
    }

    @Override
    public final long getItemId(int position) {
        // Ids come from the entry's hash key, so entries with equal keys get equal ids.
        return this.getEntry(position).getHashKey();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        convertView = obtainView(convertView, parent);
        ViewHolder holder = getHolder(convertView);
        boolean enabled = this.isEnabled(position);
        ItemInfo entry = this.getEntry(position);
        ItemIcons.setIcon(entry, holder.thumb, enabled, source.getService().getSyncManager());
        bindTitle(entry, enabled, holder.firstLine);
        bindSubtitle(entry, enabled, holder.secondLine);
        return convertView;
    }

    private View obtainView(View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list supplies one; otherwise it inflates list_item
        // without attaching it, so the parent attaches it.
        return convertView == null ? this.inflater.inflate(R.layout.list_item, parent, false) : convertView;
    }

    private static ViewHolder getHolder(View view) {
        ViewHolder holder;
        // The holder is cached in the view's tag, so the child lookups run once per inflated row;
        // any other tag object would fail the cast below.
        if(view.getTag() == null) {
            holder = new ViewHolder((byte)0);
            holder.firstLine = view.findViewById(R.id.firstLine);
            holder.secondLine = view.findViewById(R.id.secondLine);
            holder.thumb = view.findViewById(R.id.thumb);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        return holder;
    }

    public final void bindView(View convertView, ViewGroup parent, ItemInfo entry, int position) {
        convertView = obtainView(convertView, parent);
        ViewHolder holder = getHolder(convertView);
        // Enablement still comes from position, so the entry passed in should be the one at that
        // position.
        boolean enabled = this.isEnabled(position);
        ItemIcons.setIcon(entry, holder.thumb, enabled, source.getService().getSyncManager());
        bindTitle(entry, enabled, holder.firstLine);
        bindSubtitle(entry, enabled, holder.secondLine);
    }

    private static void bindTitle(ItemInfo entry, boolean enabled, TextView view) {
        view.setText(entry.getTitle());
        // Disabled rows draw the title and subtitle in the same color, -3355444, while enabled
        // rows use a separate color for each line.
        view.setTextColor(enabled?-12303292:-3355444);
        view.setVisibility(0);
    }

    private static void bindSubtitle(ItemInfo entry, boolean enabled, TextView view) {
        view.setText(entry.getSubtitle());
        view.setTextColor(enabled?-7829368:-3355444);
    }

    public final boolean isReady() {
        return source.isLoading();
    }

    public final boolean selectItem(ItemInfo entry) {
        return source.selectItem(entry);
    }

    public final TorrentSession getFolder() {
        return source.getCurrentFile();
    }

    public final boolean canAddFiles() throws FlaggedException {
        TorrentSession folder;
        // A null current folder gives false without a privilege check; otherwise ADD_FILES is
        // checked on it, which may throw FlaggedException.
        return (folder = this.getFolder()) == null?false:AccessChecker.hasPrivilege(folder, Privilege.ADD_FILES);
    }

    public final int getViewKind(int position) {
        return source.getItemOffset(position);
    }

    /** Loading has ended: the list takes the items just loaded and is redrawn. */
    public final void dismissLoading() {
        reload();
    }

    public final void reload() {
        source.refresh();
        this.notifyDataSetChanged();
    }
}
