/*
 * Base for the browser's list providers: a subclass supplies loadItems and may replace sortItems,
 * and RefreshTask removes each row for which selectItem returns true. reload registers a change
 * observer on the folder and schedules a refresh. scheduleRefresh coalesces requests through two
 * flags, so a new RefreshTask is posted to the service's task executor only when none is running.
 * RefreshTask leaves each finished list in pendingItems under the provider's lock. refresh,
 * synchronized on the same lock, swaps that list into items.
 */
package app.browser;

import lombok.SneakyThrows;
import com.lanladex.android.R;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.ListSorter;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.FileListItem;
import com.lanladex.android.view.ItemInfo;
import com.lanladex.android.view.SimpleItemInfo;
import app.callback.EventListener;
import app.device3.Device2;
import app.error.FlaggedException;
import app.io.OwnerElementKey;
import app.io.RoofFolder;
import app.io.ShareFolder;
import torrent.Torrent;
import torrent.TorrentSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ItemProvider implements BrowserHost
{
    final LanladexService service;
    protected final TorrentSession folder;
    /**
     * The list served by getItem, getItemOffset and getCurrentFolderId; it is replaced only in
     * refresh.
     */
    private List<ItemInfo> items;
    protected boolean showUp;
    /**
     * The handoff slot between RefreshTask and refresh; both read and write it while holding this
     * provider's lock. Null means no new list is waiting.
     */
    List<ItemInfo> pendingItems;
    protected EventListener changeObserver = new ProviderChangeObserver(this);
    /**
     * Set while a RefreshTask is posted or running, so scheduleRefresh posts no second task.
     */
    final AtomicBoolean refreshRunning = new AtomicBoolean(false);
    /**
     * Set by each refresh request. RefreshTask clears it before loading and reschedules if it was
     * set again meanwhile.
     */
    final AtomicBoolean refreshPending = new AtomicBoolean(false);
    /**
     * Becomes true after the first load that reaches the handoff; isLoading returns it.
     */
    boolean loaded;

    public ItemProvider(LanladexService service, TorrentSession root, boolean showUp)
    {
        this.service = service;
        folder = root;
        this.showUp = showUp;
        items = new ArrayList<ItemInfo>();
        loaded = false;
    }

    @Override
    public final void reload()
    {
        registerObserver();
        scheduleRefresh();
    }

    protected void registerObserver()
    {
        if (folder != null)
        {
            folder.addListener(changeObserver);
        }
    }

    protected final void scheduleRefresh()
    {
        // Without a session, the request is dropped entirely, and refreshPending is left unset.
        if (service.hasSession())
        {
            refreshPending.set(true);
            // getAndSet makes the check and the claim one step, so two concurrent callers cannot
            // both post a task.
            if (!refreshRunning.getAndSet(true))
            {
                service.getTaskExecutor().post(new RefreshTask(this));
            }
        }
    }

    @Override
    public final synchronized void refresh()
    {
        new StringBuilder("updateItems(), newItemsForUiThread==null:").append(pendingItems == null)
            .append(" new items size:")
            .append(pendingItems != null ? pendingItems.size() : "null").toString();

        // Swaps only when a new list has arrived; otherwise the current list stays. The rows
        // replaced are unregistered.
        if (pendingItems != null)
        {
            unregister(items);
            items = pendingItems;
            pendingItems = null;
        }
    }

    /**
     * The default order comes from the user's sort-type preference; the favorites, recent and root
     * providers override it with type 1.
     */
    protected void sortItems(List<ItemInfo> items) throws FlaggedException
    {
        ListSorter.sort(items, AppPreferences.getSortType(service));
    }

    /**
     * Rows are appended in the order of files, after anything already in items such as the up row.
     */
    protected final void addItems(List<ItemInfo> items, List<Torrent> files)
    {
        for (Torrent file : files)
        {
            items.add(new FileListItem(service, file));
        }
    }

    /**
     * Lets go of rows that a new list replaces: a device row otherwise stays registered with the
     * event manager.
     */
    static void unregister(List<ItemInfo> rows)
    {
        for (ItemInfo row : rows)
        {
            if (row instanceof FileListItem)
            {
                ((FileListItem) row).unregister();
            }
        }
    }

    protected abstract List<ItemInfo> loadItems() throws FlaggedException;

    @Override
    public final ItemInfo getItem(int pos)
    {
        return items.get(pos);
    }

    @Override
    public final int getCurrentFolderId()
    {
        // Returns the number of current rows.
        return items.size();
    }

    @Override
    public final LanladexService getService()
    {
        return service;
    }

    @Override
    public final synchronized boolean isLoading()
    {
        return loaded;
    }

    @Override
    public final TorrentSession getCurrentFile()
    {
        return folder;
    }

    @Override
    public final int getItemOffset(int id)
    {
        // Example: an empty list gives -2; rows present but none with a matching hash key give -1;
        // otherwise the index of the first match.
        if (items.size() > 0)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).getHashKey() == id)
                {
                    return i;
                }
            }

            return -1;
        }
        else
        {
            return -2;
        }
    }

    /**
     * If showUp is set, adds an up entry leading to the parent level: favorites for Device2,
     * device folders for ShareFolder, the parent folder for RoofFolder and plain folders, the
     * dashboard for the account root or hidden folders, and recent items for shared ones.
     */
    @SneakyThrows(FlaggedException.class)
    protected final void addShareUpItem(List<ItemInfo> items)
    {
        // Nothing is added when showUp is off or there is no folder. The up row's target provider
        // is built now, but it loads nothing until reloaded. SneakyThrows lets a FlaggedException
        // from the checks below escape undeclared to the caller.
        if (showUp && folder != null)
        {
            String title = service.getString(R.string.share_up_title);
            String desc = service.getString(R.string.share_up_description);

            // The instance checks come first, so Device2, ShareFolder and RoofFolder never reach the
            // root-id or access checks.
            if (folder instanceof Device2)
            {
                // The favorites target always has showUp on, so it shows its own up row.
                items.add(new SimpleItemInfo(new FavoritesItemProvider(service, true), title, desc,
                    R.drawable.folder_up));
            }
            else if (folder instanceof ShareFolder)
            {
                try
                {
                    // Requires the ShareFolder's parent to be a Device2. Only a FlaggedException
                    // falls back to the dashboard.
                    items.add(new SimpleItemInfo(new DeviceFolderList(service, ((Device2) folder
                        .getParent()).getDeviceId(), true), title, desc, R.drawable.folder_up));
                }
                catch (FlaggedException e)
                {
                    items.add(new SimpleItemInfo(new DashboardList(service), title, desc,
                        R.drawable.folder_up));
                }
            }
            else if (folder instanceof RoofFolder)
            {
                try
                {
                    // A RoofFolder's parent opens with showUp on. If the parent cannot be read,
                    // the dashboard is shown instead.
                    items.add(new SimpleItemInfo(new FolderItemProvider(service, folder
                        .getParent(), true), title, desc, R.drawable.folder_up));
                }
                catch (FlaggedException e)
                {
                    items.add(new SimpleItemInfo(new DashboardList(service), title, desc,
                        R.drawable.folder_up));
                }
            }
            else if (folder.getInfoHash().equals(new OwnerElementKey(service.getAccount().getBackend().getRootKey(), service.getAccount().getBackend().getRootKey()))
                || AccessChecker.isHidden(folder))
            {
                items.add(new SimpleItemInfo(new DashboardList(service), title, desc,
                    R.drawable.folder_up));
            }
            else if (AccessChecker.isShared(folder))
            {
                items.add(new SimpleItemInfo(new RecentItemProvider(service, showUp), title, desc,
                    R.drawable.folder_up));
            }
            else
            {
                try
                {
                    // A parent that cannot be read falls back to the dashboard, as in the branches
                    // above.
                    items.add(new SimpleItemInfo(new FolderItemProvider(service, folder
                        .getParent(), showUp), title, desc, R.drawable.folder_up));
                }
                catch (FlaggedException e)
                {
                    items.add(new SimpleItemInfo(new DashboardList(service), title, desc,
                        R.drawable.folder_up));
                }
            }
        }
    }
}
