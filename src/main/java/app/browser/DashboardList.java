/*
 * Builds the dashboard's top-level entries. The user-folder button is always added. The groups
 * button is added only when the account info has children, and the devices button only when the
 * storage backend lists at least one device. Each entry wraps a provider for the folder it opens.
 * Registering with the device cache as a discovery listener makes every cache change dispatch a
 * content-changed event on this list.
 */
package app.browser;

import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.ItemInfo;
import com.lanladex.android.view.SimpleItemInfo;

import app.device3.ConnectionAction;

import app.error.FlaggedException;
import app.io.RemoteNode;

import java.util.ArrayList;
import java.util.List;

public final class DashboardList extends ItemProvider {

    private final ConnectionAction changeListener;

    public DashboardList(final LanladexService service) {
        // No node is given to the base provider; the final argument is true, as it is for each
        // child provider built in loadItems.
        super(service, null, true);

        // One listener instance is kept so that the same object is the one handed to the device
        // cache.
        this.changeListener = new ContentChangeListener(this);
    }

    @Override
    protected final void registerObserver() {
        // Without a device cache no listener is added, so cache changes then dispatch no event for
        // this list.
        if (this.service.getDeviceCache() != null) {
            // every time the device cache changes, update this list too
            this.service.getDeviceCache().addDiscoveryListener(this.changeListener);
        }
    }

    /**
     * Returns false for every item, including the three buttons.
     */
    @Override
    public final boolean selectItem(final ItemInfo item) {
        // no selectable items here
        return false;
    }

    @Override
    protected final List<ItemInfo> loadItems() throws FlaggedException {
        final List<ItemInfo> result = new ArrayList<ItemInfo>();

        // add the first button, user folder
        result.add(new SimpleItemInfo(
                new FolderItemProvider(this.service, RemoteNode.wrapFolder(this.service.getSyncManager()), true),
                this.service.getSyncManager().getNameText(true),
                this.service.getString(R.string.share_my_files_subtitle),
                R.drawable.dashboard_btn_user));

        // add the groups folder only when there is at least one group
        if (this.service.getAccountInfo().getChildren().size() > 0) {
            result.add(new SimpleItemInfo(
                    new RecentItemProvider(this.service, true),
                    this.service.getString(R.string.dashboard_mygroups),
                    this.service.getString(R.string.share_my_groups_subtitle),
                    R.drawable.dashboard_btn_groups));
        }

        // add the devices folder
        // add the button only when there are remote devices
        if (this.service.getStorageBackend().listDevices().size() > 0) {
            result.add(new SimpleItemInfo(
                    new FavoritesItemProvider(this.service, true),
                    this.service.getString(R.string.dashboard_devices),
                    this.service.getString(R.string.share_devices_subtitle),
                    R.drawable.dashboard_btn_devices));
        }

        // The list holds one to three entries and always starts with the user folder.
        return result;
    }
}
