/*
 * Declares what a browser host exposes: the service, items and offsets by position, the current
 * file and folder id, loading state, selection, reload and refresh.
 */
package app.browser;

import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.ItemInfo;
import torrent.TorrentSession;

public interface BrowserHost {
    LanladexService getService();
    ItemInfo getItem(int position);
    void reload();
    TorrentSession getCurrentFile();
    int getCurrentFolderId();
    boolean isLoading();
    boolean selectItem(ItemInfo item);
    void refresh();
    int getItemOffset(int position);
}
