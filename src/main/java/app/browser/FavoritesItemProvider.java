/*
 * Lists the storage backend's devices as rows, after an optional up row, and reloads that list
 * whenever device state changes. The shared refresh cycle in ItemProvider calls loadItems, then
 * sortItems, then drops each row for which selectItem returns true. A row is dropped when its item
 * is hidden.
 */
package app.browser;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.ListSorter;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.FileListItem;
import com.lanladex.android.view.ItemInfo;
import app.device3.Device2;
import app.device3.DeviceStateListener;
import app.error.FlaggedException;
import app.io.RemoteNode;

import java.util.ArrayList;
import java.util.List;

public final class FavoritesItemProvider extends ItemProvider implements DeviceStateListener
{
    public FavoritesItemProvider(LanladexService service, boolean showUp)
    {
        super(service, RemoteNode.wrapFolder(service.getAccountInfo()), showUp);
        // Registering with the device cache makes onStateChanged fire on device changes, and each
        // call schedules a reload.
        service.getDeviceCache().addConnectionListener(this);
    }

    @Override
    public final boolean selectItem(ItemInfo item)
    {
        // True means RefreshTask removes the row. A row with no item is kept.
        boolean ok = false;

        try
        {
            if (item.getItem() != null)
            {
                ok = (AccessChecker.isHidden(item.getItem()));
            }
        }
        catch (FlaggedException e)
        {
            // A retryable failure keeps the row for a later refresh; any other failure drops it.
            if (!e.isRetryable())
            {
                ok = true;
            }
        }

        return ok;
    }

    @Override
    protected final void sortItems(List<ItemInfo> items)
    {
        // Sort type 1 is fixed here, so the user's sort preference from ItemProvider.sortItems is
        // ignored.
        ListSorter.sort(items, 1);
    }

    @Override
    public final void onStateChanged()
    {
        scheduleRefresh();
    }

    @Override
    protected final List<ItemInfo> loadItems()
    {
        List<ItemInfo> wrappers = new ArrayList<ItemInfo>();
        addShareUpItem(wrappers);
        // Each device becomes one FileListItem, in the order listDevices returns.
        for (Device2 device : service.getStorageBackend().listDevices())
        {
            wrappers.add(new FileListItem(service, device));
        }
        return wrappers;
    }
}
