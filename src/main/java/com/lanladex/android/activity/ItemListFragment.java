/*
 * Browses a folder-like view of torrents and sessions and turns long presses into actions on the
 * chosen item. onFragmentReady picks an item provider from the host activity's scope or from an
 * item key in the intent. loadAdapter reloads that provider, pushes its key on the navigation
 * stack and installs a FileBrowserAdapter. onCreate reuses an adapter retained across a
 * configuration change, so onFragmentReady then loads nothing. onCreateContextMenu adds numbered
 * entries based on the item's state and permissions, and onContextItemSelected maps the same
 * numbers to activity calls, dialogs or a CancelUploadTask.
 */
package com.lanladex.android.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.Privilege;
import ui.adapter.FileBrowserAdapter;
import app.browser.BrowserHost;
import app.browser.DeviceFolderList;
import app.browser.FavoritesItemProvider;
import app.browser.FolderItemProvider;
import app.browser.RecentItemProvider;
import app.browser.RootItemProvider;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.MimeTypeRegistry;
import com.lanladex.android.R;
import com.lanladex.android.dialog.RenameDialog;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.streaming.MusicService;
import com.lanladex.android.view.LanladexListView;
import app.device3.Device2;
import app.error.FlaggedException;
import protocol.BaseRuntimeException;
import app.io.OwnerElementKey;
import app.io.RemoteNode;
import app.io.ShareFolder;
import torrent.TorrentSession;
import torrent.DownloadableTorrent;
import torrent.ItemKey;
import torrent.Torrent;
import keystore.ItemKeyParser;
import keystore.RoofItemKey;
import async.BackgroundTask;
import app.item.RecycleBin;

import java.io.File;
import java.util.List;

public final class ItemListFragment
        extends LanladexListFragment {
    /**
     * The last CancelUploadTask started from the context menu; its single parameter is the
     * selected item's key bytes.
     */
    private BackgroundTask<byte[], Void, Boolean> pendingTask;

    /**
     * Holds the value of AppPreferences.getSortType, so onResume can tell whether the sort setting
     * changed while the fragment was away.
     */
    private int lastOrientation;

    @Override
    protected final BaseFragmentActivity getParentActivity() {
        return (FragmentedListActivity) getActivity();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a retained FileBrowserAdapter is reused; any other retained object is ignored, and
        // onFragmentReady then builds a new adapter.
        Object savedState = getActivity().getLastCustomNonConfigurationInstance();
        if (savedState != null && savedState instanceof FileBrowserAdapter) {
            StringBuilder sbuild0 = new StringBuilder();
            sbuild0.append("restoring ListItemAdapter with parent ").append(((FileBrowserAdapter) savedState).getFolder() != null ? ((FileBrowserAdapter) savedState).getFolder().getDisplayName() : "(null)");
            String msg = sbuild0.toString();
            this.setListAdapter((FileBrowserAdapter) savedState);
        }
        this.lastOrientation = AppPreferences.getSortType(getActivity());
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public final void onResume() {
        super.onResume();
        ((FragmentedListActivity) getActivity()).setListFragment(this);
        int orientation = AppPreferences.getSortType(getActivity());
        // When the sort type changed, a GENERAL event on the shown folder makes its listeners
        // reload. No event fires if no adapter is set yet, because getCurrentParent returns null.
        if (this.lastOrientation != orientation) {
            this.lastOrientation = orientation;
            TorrentSession stale = this.getCurrentParent();
            if (stale != null) {
                stale.fireEvent(ElementEvent.GENERAL, null);
            }
        }
    }

    /**
     * This returns false for anything that is not a DownloadableTorrent, and when the offline state cannot be
     * read.
     */
    static boolean isOfflineAvailable(Torrent item) {
        boolean canOfflineItem = false;
        try {
            if (item instanceof DownloadableTorrent) {
                canOfflineItem = AccessChecker.isOfflineAvailable(item);
            }
        } catch (FlaggedException e) {
            // ignore, just don't touch it
        }
        return canOfflineItem;
    }

    /**
     * Waits up to 100 for the item to become ready and then checks WRITE access. A
     * FlaggedException counts as editable, while an interrupt counts as not editable.
     */
    static boolean canEdit(Torrent item) {
        boolean canWriteItem;
        try {
            item.awaitReady(100);
            String msg = "canEdit item=" + item.getName() + ": " + AccessChecker.checkAccess(item, Privilege.WRITE);
            canWriteItem = AccessChecker.checkAccess(item, Privilege.WRITE);
        } catch (FlaggedException e) {
            String msg = "canEdit item=" + item.getDisplayName() + ": true (IEE, re-check later asynchronously)";
            canWriteItem = true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up this thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
            canWriteItem = false;
        }
        return canWriteItem;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return inflater.inflate(com.lanladex.android.R.layout.item_list_fragment, root, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering this fragment as the context menu listener is what routes long presses to
        // onCreateContextMenu and then onContextItemSelected.
        this.getItemListView().setOnItemClickListener(new FileListItemClickListener(this));
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // Rows fade in from transparent to opaque over 50 ms through the list's layout animation.
        fadeIn.setDuration(50);
        LayoutAnimationController lac = new LayoutAnimationController(fadeIn);
        this.getItemListView().setLayoutAnimation(lac);
        this.getItemListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // With no adapter there is no entry to resolve, so false lets other menu handlers process
        // the selection.
        if (this.getAdapter() == null) return false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int count = this.getAdapter().getCount();
        int position = info.position;
        StringBuilder sbuild0 = new StringBuilder();
        sbuild0.append("count:").append(count).append(" position:").append(position).append(" fragment:").append(this.hashCode()).append(" adapter:").append(this.getAdapter().hashCode());
        String msg = sbuild0.toString();
        // Guards against the adapter shrinking between opening the menu and picking an entry. For
        // example, with count 3 and position 3 nothing runs, but true is still returned.
        if (count > 0 && count > position) {
            Torrent selectedItem = this.getAdapter().getEntry(info.position).getItem();
            if (selectedItem == null) return true;
            // The ids match those added in onCreateContextMenu: 1 play file, 2 open, 3 details, 4
            // download, 5 rename, 6 delete, 7 cancel upload, 8 restore, 9 delete from bin, 10
            // clear trash, 11 play folder, 12 play folder shuffled.
            switch (item.getItemId()) {
                case 1:
                    if (selectedItem instanceof DownloadableTorrent) {
                        // Playing a single file needs its parent's info hash as well as its own.
                        // If the parent cannot be read, only a log entry is written.
                        try {
                            ((FragmentedListActivity) getActivity()).bindMusicService(selectedItem.getParent().getInfoHash(), selectedItem.getInfoHash(), false);
                        } catch (FlaggedException e1) {
                            Log.e("lanladex.ListFragment", "could not get parent");
                        }
                    }
                    break;

                case 2:
                    TorrentSession fileContextFolder = this.getAdapter().getFolder();
                    // Computed here on the calling thread, so selecting this entry can block for
                    // up to the 100 wait inside canEdit.
                    boolean editable = canEdit(selectedItem);
                    ((FragmentedListActivity) getActivity()).playItem(selectedItem, fileContextFolder, editable, false);
                    break;

                case 3:
                    ((FragmentedListActivity) getActivity()).showDetails(selectedItem);
                    break;

                case 4:
                    try {
                    // Files are downloaded with their name and size; any other item goes through
                    // downloadFolder with only its key and name.
                    if (selectedItem instanceof DownloadableTorrent) {
                        ((FragmentedListActivity) getActivity()).downloadFile(selectedItem.getInfoHash(), selectedItem.getName(), selectedItem.getSize(), true, false);
                    } else {
                        ((FragmentedListActivity) getActivity()).downloadFolder(selectedItem.getInfoHash(), selectedItem.getName());
                    }} catch (FlaggedException e) {}
                    break;

                case 5:
                    Intent renameIntent = new Intent(getActivity(), RenameDialog.class);
                    // The rename dialog identifies the item by its key bytes and shows its current
                    // name.
                    renameIntent.putExtra("extra.itemUniqueKey", selectedItem.getInfoHash().toBytes());
                    renameIntent.putExtra("extra.itemName", selectedItem.getName());
                    // startActivityFromFragment needs the host activity, so a detached fragment
                    // fails here with an IllegalStateException.
                    if (getActivity() == null) {
                        throw new IllegalStateException("Fragment " + this + " not attached to Activity");
                    }
                    // A negative request code starts the dialog without expecting a result back.
                    getActivity().startActivityFromFragment(this, renameIntent, -1);
                    break;

                case 6:
                    // Delete only opens a confirmation dialog carrying the item's name and key;
                    // nothing is removed here.
                    Bundle dialogData = new Bundle();
                    dialogData.putString("extra.itemName", selectedItem.getName());
                    dialogData.putByteArray("extra.itemUniqueKey", selectedItem.getInfoHash().toBytes());
                    ((FragmentedListActivity) getActivity()).showDialog(FragmentedListActivity.REMOVE_ITEM_CONFIRMATION, dialogData);
                    break;

                case 7:
                    Bundle progressData = new Bundle();
                    progressData.putString("extra.itemName", selectedItem.getDisplayName());
                    // The task runs with the CANCEL_UPLOAD_TASK_PROGRESS dialog and receives the
                    // item's key bytes as its only parameter.
                    pendingTask = new CancelUploadTask(this, getActivity(), progressData, selectedItem);
                    this.pendingTask.setDialogId(FragmentedListActivity.CANCEL_UPLOAD_TASK_PROGRESS);
                    pendingTask.execute(new byte[][]{selectedItem.getInfoHash().toBytes()});
                    break;

                case 8:
                    Bundle restoreData = new Bundle();
                    // Restore opens the restore progress dialog directly with the item key,
                    // without a confirmation step.
                    restoreData.putByteArray("extra.itemUniqueKey", selectedItem.getInfoHash().toBytes());
                    ((FragmentedListActivity) getActivity()).showDialog(FragmentedListActivity.RESTORE_ITEMS_PROGRESS, restoreData);
                    break;

                case 9:
                    Bundle deleteData = new Bundle();
                    deleteData.putString("extra.itemName", selectedItem.getDisplayName());
                    // Delete-from-bin goes through the RESTORE_ITEMS_CONFIRMATION dialog id with
                    // the display name and key.
                    deleteData.putByteArray("extra.itemUniqueKey", selectedItem.getInfoHash().toBytes());
                    ((FragmentedListActivity) getActivity()).showDialog(FragmentedListActivity.RESTORE_ITEMS_CONFIRMATION, deleteData);
                    break;

                case 10:
                    Bundle clearData = new Bundle();
                    clearData.putString("extra.itemName", selectedItem.getDisplayName());
                    clearData.putByteArray("extra.itemUniqueKey", selectedItem.getInfoHash().toBytes());
                    ((FragmentedListActivity) getActivity()).showDialog(FragmentedListActivity.CLEAR_TRASH_TASK_CONFIRMATION, clearData);
                    break;

                case 11:
                    if (selectedItem instanceof TorrentSession) {
                        ((FragmentedListActivity) getActivity()).bindMusicService(selectedItem.getInfoHash(), null, false);
                    }
                    break;

                case 12:
                    // Both folder play entries bind the music service with no file key. Only id 12
                    // passes true, for the shuffled entry.
                    if (selectedItem instanceof TorrentSession) {
                        ((FragmentedListActivity) getActivity()).bindMusicService(selectedItem.getInfoHash(), null, true);
                    }
                    break;
            }

        }
        // Returns true for any selection once an adapter exists, including ids not handled above,
        // so the event counts as consumed.
        return true;
    }

    public final LanladexListView getItemListView() {
        return (LanladexListView) super.getListView();
    }

    public final FileBrowserAdapter getAdapter() {
        return (FileBrowserAdapter) super.getListAdapter();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        StringBuilder sbuild0 = new StringBuilder();
        sbuild0.append("onCreateContextMenu fragment:").append(this.hashCode()).append(" adapter:").append(this.getAdapter().hashCode());
        String msg = sbuild0.toString();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Torrent selectedItem = this.getAdapter().getEntry(info.position).getItem();
        if (selectedItem == null) return;
        try {
            // The branches are tried in order: trash, then item in bin, then not uploading, then
            // uploading, and the first match decides the menu. A FlaggedException from any check
            // leaves the menu empty.
            if (AccessChecker.isTrash(selectedItem)) {
                boolean canWriteTrash;
                // Clearing the trash is offered only when the item wraps a RecycleBin that reports
                // it can be written.
                if (selectedItem instanceof RemoteNode && ((RemoteNode) selectedItem).getNative() instanceof RecycleBin) {
                    canWriteTrash = ((RecycleBin) ((RemoteNode) selectedItem).getNative()).canWriteBin();
                } else {
                    canWriteTrash = false;
                }
                if (canWriteTrash) {
                    menu.setHeaderTitle(selectedItem.getDisplayName());
                    menu.add(0, 10, 10, R.string.menu_clear_trash);
                }
            } else if (AccessChecker.isInBin(selectedItem)) {
                // Groups inside the bin get no menu, not even a header.
                if (AccessChecker.isGroup(selectedItem)) return;
                menu.setHeaderTitle(selectedItem.getDisplayName());
                menu.add(0, 8, 8, R.string.menu_restore);
                if (isDeletable(selectedItem)) {
                    menu.add(0, 9, 9, R.string.menu_list_delete);
                }
            } else if (!AccessChecker.isUploading(selectedItem)) {
                menu.setHeaderTitle(selectedItem.getDisplayName());
                // Files get play (when playable), open (when some app resolves the view intent),
                // details and download. Sessions get download and the two folder play entries.
                if (selectedItem instanceof DownloadableTorrent) {
                    if (MusicService.isPlayable(selectedItem)) {
                        menu.add(0, 1, 1, R.string.menu_list_play_file);
                    }
                    if (canOpenWith(selectedItem, "android.intent.action.VIEW")) {
                        menu.add(0, 2, 2, R.string.menu_list_open);
                    }
                    menu.add(0, 3, 3, R.string.menu_show_details);
                    menu.add(0, 4, 4, R.string.menu_list_download);
                } else if (selectedItem instanceof TorrentSession) {
                    menu.add(0, 4, 4, R.string.menu_list_download);
                    menu.add(0, 11, 11, R.string.menu_list_play_folder);
                    menu.add(0, 12, 12, R.string.menu_list_play_folder_shuffle);
                }
                if (canRename(selectedItem)) {
                    menu.add(0, 5, 5, R.string.menu_list_rename);
                }
                if (isDeletable(selectedItem)) {
                    menu.add(0, 6, 6, R.string.menu_list_delete);
                }
            } else if (AccessChecker.isUploading(selectedItem)) {
                LanladexService service = this.getLanladexService();
                if (service != null) {
                    // Cancel is offered only when the upload manager holds a job for this key.
                    // Without a bound service no entry is added.
                    if (service.getUploadManager().jobList.hasJob(selectedItem.getInfoHash())) {
                        menu.setHeaderTitle(selectedItem.getDisplayName());
                        menu.add(0, 7, 7, R.string.menu_cancel_upload);
                    }
                }

            }
        } catch (FlaggedException e) {
            // no options are offered for this item
        }
    }

    /**
     * Builds an intent for the item's copy in the download folder and reports whether any default
     * activity can handle it. The MIME type falls back in order: an empty extension uses the type
     * for "txt", then Android's MimeTypeMap, then MimeTypeRegistry, and otherwise
     * application/octet-stream. A FlaggedException or interrupt returns false.
     */
    boolean canOpenWith(Torrent selectedItem, String action) {
        boolean canOpen = false;
        PackageManager packageManager = getActivity().getPackageManager();
        Intent openIntent = new Intent(action);
        try {
            selectedItem.awaitReady(100);
            String type = "application/octet-stream";
            String extension = selectedItem.getFileName().getExtension().toLowerCase();
            if ("".equals(extension)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
            } else if (MimeTypeMap.getSingleton().hasExtension(extension)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else if (MimeTypeRegistry.getInstance().isKnownExtension(extension)) {
                type = MimeTypeRegistry.getInstance().getMimeType(extension);
            }

            openIntent.setDataAndType(Uri.fromFile(new File(AppPreferences.getDownloadFolder(this.getLanladexApplication()), selectedItem.getName())), type);
            // MATCH_DEFAULT_ONLY only returns activities declaring the DEFAULT category, so the
            // intent must carry it to be matched like a real launch.
            openIntent.addCategory("android.intent.category.DEFAULT");
            List<ResolveInfo> activities = packageManager.queryIntentActivities(openIntent, PackageManager.MATCH_DEFAULT_ONLY);
            canOpen = activities.size() > 0;
        } catch (FlaggedException e) {
            // item not ready, cannot open
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return canOpen;
    }

    /**
     * Any FlaggedException while reading the item counts as not deletable.
     */
    private static boolean isDeletable(Torrent item) {
        boolean canDeleteItem;
        try {
            canDeleteItem = item.isDeletable();
            if (GlobalFlags.debuggable) {
                String msg = "canDelete item=" + item.getName() + ": " + canDeleteItem;
            }
        } catch (FlaggedException e) {
            if (GlobalFlags.debuggable) {
                String msg = "canDelete item=" + item.getDisplayName() + ": true (IEE, re-check later asynchronously)";
            }
            canDeleteItem = false;
        }
        return canDeleteItem;
    }

    /**
     * Rename needs a non-group item with RENAME access. A RemoteNode also needs an editable native
     * name, while other items must be neither a Device2 nor a ShareFolder. Any FlaggedException
     * denies rename.
     */
    private static boolean canRename(Torrent item) {
        try {
            boolean canRenameItem = !AccessChecker.isGroup(item) && AccessChecker.checkAccess(item, Privilege.RENAME);
            if (item instanceof RemoteNode)
                canRenameItem = canRenameItem && ((RemoteNode) item).getNative().isNameEditable();
            else
                canRenameItem = canRenameItem && !(item instanceof Device2) && !(item instanceof ShareFolder);
            if (GlobalFlags.debuggable) {
                String msg = "canRename item=" + item.getName() + ": " + canRenameItem;
            }
            return canRenameItem;
        } catch (FlaggedException e) {
            if (GlobalFlags.debuggable) {
                String msg = "canRename item=" + item.getDisplayName() + ": true (IEE, re-check later asynchronously)";
            }
            return false;
        }
    }

    protected final FragmentedListActivity getActivityHost() {
        return (FragmentedListActivity) getActivity();
    }

    @Override
    public final void onFragmentReady() {
        super.onFragmentReady();
        // An adapter retained through onCreate, or from an earlier call, means the list is already
        // loaded.
        if (this.getListAdapter() != null) return;
        FragmentedListActivity parent = (FragmentedListActivity) getActivity();
        HomeScope scope = parent.getScope();
        // DEVICES_HOME shows favorites from the account's root key. DEVICES_FOLDER with an item
        // key resolves by key type. Any other scope with an item key shows that folder, and
        // GROUPS_HOME and CONTACTS_HOME load recent and root providers. Any other case closes the
        // activity.
        if (HomeScope.DEVICES_HOME.equals(scope)) {
            FavoritesItemProvider provider = new FavoritesItemProvider(getLanladexService(), false);
            loadFolder(provider, getLanladexService().getAccount().getBackend().getRootKey());
        } else if (HomeScope.DEVICES_FOLDER.equals(scope) && getActivity().getIntent().hasExtra("extra.itemKey")) {
            ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.empty_folder);
            byte[] bytes = getActivity().getIntent().getByteArrayExtra("extra.itemKey");
            RoofItemKey key = (RoofItemKey) ItemKeyParser.parse(bytes);
            // Types 15 and 38 browse the looked-up session and differ only in empty text, type 20
            // lists a device's folders, and any other type throws.
            switch (key.getType()) {
                case 15:
                    ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.empty_folder);
                    FolderItemProvider rootProvider = new FolderItemProvider(getLanladexService(), (TorrentSession) getLanladexService().getStorageBackend().lookup(key), false);
                    this.loadAdapter(rootProvider, key);
                    break;
                case 20: {
                    Device2 device = getLanladexService().getStorageBackend().getDevice(key.getDevice());
                    // The empty text follows the connection state, tested in this order: the
                    // device cache offline, then the device still connecting, then the device not
                    // connected now. Only after all three pass does it show an empty device.
                    if (!getLanladexService().getDeviceCache().isConnected()) {
                        ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.device_offline);
                    } else if (device.isConnecting()) {
                        ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.device_connecting);
                    } else if (!device.isConnectedNow()) {
                        ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.device_offline);
                    } else {
                        ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.empty_device);
                    }
                    DeviceFolderList deviceProvider = new DeviceFolderList(getLanladexService(), key.getDevice(), false);
                    // The navigation stack gets the device's own key rather than the key parsed
                    // from the intent.
                    this.loadAdapter(deviceProvider, getLanladexService().getStorageBackend().getDevice(key.getDevice()).getDeviceKey());
                    break;
                }
                case 38:
                    ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.empty_share);
                    FolderItemProvider rootShare = new FolderItemProvider(getLanladexService(), (TorrentSession) getLanladexService().getStorageBackend().lookup(key), false);
                    this.loadAdapter(rootShare, key);
                    break;
                default:
                    throw new BaseRuntimeException("Invalid element type (wtf?), elementType=" + (int) key.getType());
            }
            // The menu is refreshed only for keys from the intent, never for the home scopes.
            ActivityDelegate delegate = this.getDelegate();
            if (delegate != null) {
                delegate.invalidateMenu();
            }
        } else if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("extra.itemKey")) {
            byte[] keyData = getActivity().getIntent().getByteArrayExtra("extra.itemKey");
            ItemKey key = ItemKeyParser.parse(keyData);
            // An unparsable key closes the activity instead of showing an empty list.
            if (key != null) {
                TorrentSession remoteParent = (TorrentSession) this.getLanladexService().getStorageBackend().lookup(key);
                // The empty text depends on whether the looked-up session is a group, the trash,
                // or an ordinary folder.
                if (AccessChecker.isGroup(remoteParent)) {
                    ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.empty_group);
                } else if (AccessChecker.isTrash(remoteParent)) {
                    ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.empty_trash);
                } else {
                    ((TextView) getActivity().findViewById(R.id.empty_list_text)).setText(R.string.empty_folder);
                }

                FolderItemProvider provider1 = new FolderItemProvider(this.getLanladexService(), remoteParent, false);
                this.loadAdapter(provider1, key);
                ActivityDelegate delegate = this.getDelegate();
                if (delegate != null) {
                    delegate.invalidateMenu();
                }
            } else {
                getActivity().finish();
            }
        } else if (HomeScope.GROUPS_HOME.equals(scope)) {
            RecentItemProvider provider1 = new RecentItemProvider(this.getLanladexService(), false);
            this.loadFolder(provider1, this.getLanladexService().getAccount().getBackend().getRootKey());
        } else if (HomeScope.CONTACTS_HOME.equals(scope)) {
            RootItemProvider provider1 = new RootItemProvider(this.getLanladexService());
            this.loadFolder(provider1, this.getLanladexService().getAccount().getBackend().getRootKey());
        } else {
            // unknown scope
            getActivity().finish();
        }
    }

    /**
     * Home scopes pass a plain element key, which is wrapped as an OwnerElementKey using the same
     * key for both parts.
     */
    private void loadFolder(BrowserHost provider, ElementKey key) {
        OwnerElementKey ownerKey = new OwnerElementKey(key, key);
        loadAdapter(provider, ownerKey);
    }

    /**
     * Every call pushes a key onto the application's navigation stack, so a second call for the
     * same fragment pushes a second entry. The provider is reloaded before the adapter is built on
     * it.
     */
    private void loadAdapter(BrowserHost provider, ItemKey key) {
        provider.reload();
        getLanladexApplication().getNavigationStack().push(key);
        FileBrowserAdapter adapter = new FileBrowserAdapter(provider, false);
        StringBuilder sbuild0 = new StringBuilder();
        sbuild0.append("setting ListItemAdapter ").append(adapter.hashCode()).append(" with parent ");
        sbuild0.append(adapter.getFolder() != null ? adapter.getFolder().getDisplayName() : "(null)");
        sbuild0.append(" fragment:").append(this.hashCode());
        String msg = sbuild0.toString();
        this.setListAdapter(adapter);
        ShowLoadingViewRunnable runnable = new ShowLoadingViewRunnable(this, adapter);
        // The loading view runnable is posted 300 ms after the adapter is set.
        getItemListView().postDelayed(runnable, 300L);
    }

    /**
     * Returns null until an adapter is set, and also when the adapter has no folder.
     */
    public final TorrentSession getCurrentParent() {
        return this.getAdapter() != null ? this.getAdapter().getFolder() : null;
    }
}
