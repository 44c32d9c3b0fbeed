package app.browser;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.FileListItem;
import com.lanladex.android.view.ItemInfo;
import com.lanladex.device.DeviceId;

import app.error.FlaggedException;

import torrent.Torrent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the entries cached for one device, rooted at that device's root in the storage backend.
 */
public final class DeviceFolderList extends ItemProvider {

    private final DeviceId deviceId;

    public DeviceFolderList(final LanladexService service, final DeviceId deviceId, boolean supportShareUpdates) {
        super(service, service.getStorageBackend().getDevice(deviceId), supportShareUpdates);

        this.deviceId = deviceId;
    }

    @Override
    protected final List<ItemInfo> loadItems() {
        // The share-up entry is added first, so it precedes the device entries. An empty device
        // cache leaves only that entry.
        final List<ItemInfo> result = new ArrayList<ItemInfo>();

        // add the entry for going up from a share
        addShareUpItem(result);

        // list all entries stored for the device
        for(final Torrent item : this.service.getDeviceCache().getDeviceTasks(this.deviceId)) {
            result.add(new FileListItem(this.service, item));
        }

        return result;
    }

    /**
     * An item with no target is never selectable, and an inaccessible one is not selectable. A
     * FlaggedException makes it selectable only when it is not retryable.
     */
    @Override
    public final boolean selectItem(final ItemInfo item) {
        boolean result = false;

        try {
            if (item.getItem() != null) {
                // an item that is unavailable cannot be selected
                result = AccessChecker.isAccessible(item.getItem());
            }
        } catch (final FlaggedException e) {
            // errors that are not retryable leave the item selectable
            if(!e.isRetryable()) {
                result = true;
            }
        }

        return result;
    }
}
