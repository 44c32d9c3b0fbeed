/*
 * Lets the user pick a destination folder by browsing the item tree rather than the file system.
 * refresh builds the first adapter from the intent, and onItemClick replaces the adapter with the
 * clicked row's item source. updateView then syncs the loading indicator, select button, title bar
 * and menu with the adapter now shown. List events arrive through the event manager and are moved
 * onto the UI thread, and the adapter is handed across configuration changes so browsing survives
 * a rotation.
 */
package com.lanladex.android.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import app.access.Privilege;
import app.browser.BrowserHost;
import app.browser.DashboardList;
import app.browser.FolderItemProvider;
import app.browser.RecentItemProvider;
import app.device3.Device2;
import app.error.FlaggedException;
import app.event2.EventListener;
import app.event2.EventType;
import app.item.RootContainer;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.ItemTitles;
import com.lanladex.android.R;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.activity.LanladexListActivity;
import com.lanladex.android.view.ItemInfo;
import com.lanladex.android.view.SimpleItemInfo;
import com.lanladex.android.view.LanladexListView;
import torrent.Torrent;
import torrent.TorrentSession;
import ui.adapter.FileBrowserAdapter;

import java.util.EnumSet;

/**
 * Select a folder by browsing the item tree
 */
public class IFolderSelectionDialog extends LanladexListActivity implements AdapterView.OnItemClickListener, EventListener {

    private TextView currentFolderText;

    /**
     * Package-visible; updateView enables it only when the shown folder accepts files.
     */
    Button selectButton;

    private View topBar;

    public final LanladexListView getLanladexList() {
        return (LanladexListView) super.getListView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.create_folder_menu_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_create_folder:
            Intent intent = new Intent(this, CreateFolderDialog.class);
            // Passes the key and name of the folder now shown, so the new folder is created inside
            // it.
            intent.putExtra("extra.itemUniqueKey", getLanladexList().getCurrentParent().getInfoHash().toBytes());
            intent.putExtra("extra.parentName", getLanladexList().getCurrentParent().getName());
            startActivity(intent);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem miFolder = menu.findItem(R.id.menu_create_folder);
        final TorrentSession itemParent = getLanladexList().getCurrentParent();
        if (itemParent != null) {
            try {
                // Folder creation is allowed only inside a real folder, not the top container, and
                // only with the CREATE_FOLDERS privilege; a null parent or a failed query disables
                // it.
                miFolder.setEnabled(!(itemParent instanceof RootContainer)
                        && AccessChecker.hasPrivilege(itemParent, Privilege.CREATE_FOLDERS));
            } catch (final FlaggedException e) {
                // Can't query item.
                miFolder.setEnabled(false);
            }
        } else {
            miFolder.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returned to onCreate through getLastNonConfigurationInstance, so a rotation keeps the
        // current folder and its loaded rows.
        return getListAdapter();
    }

    /*
     * (non-Javadoc)
     * @see com.lanladex.android.activity.LanladexListActivity#refresh()
     */
    @Override
    public final void refresh() {
        // Children are rehashed both by the providers and by the adapter built here.
        final boolean reHashChildren = true;
        // Runs only for the first adapter; once one exists, onItemClick drives navigation.
        if (super.getListAdapter() == null) {
            // Create a default list on the top level
            TorrentSession root = null;
            BrowserHost itemSource = null;
            final Intent intent = this.getIntent();
            // An extra.itemKey that does not resolve to a TorrentSession falls back to the top
            // level.
            if (intent != null && intent.hasExtra("extra.itemKey")) {
                final byte[] itemKey = intent.getByteArrayExtra("extra.itemKey");
                final Torrent item = super.getLanladexService().getStorageBackend().lookupBytes(itemKey);
                if (item instanceof TorrentSession) {
                    root = (TorrentSession) item;
                }
            }
            if (root == null) {
                // Top level
                itemSource = new DashboardList(super.getLanladexService());
                // Nothing can be chosen at the top level, so selection stays disabled there.
                selectButton.setEnabled(false);
            } else {
                // The tree
                if (root.findSession().equals(root)) { // findSession: the enclosing folder, the root itself at the top
                    itemSource = new RecentItemProvider(super.getLanladexService(), reHashChildren);
                } else {
                    itemSource = new FolderItemProvider(super.getLanladexService(), root, reHashChildren);
                }
            }
            final FileBrowserAdapter adapter = new FileBrowserAdapter(itemSource, reHashChildren);
            super.setListAdapter(adapter);
            itemSource.reload();
            updateView(((LanladexListView) super.getListView()).getAdapter().isReady());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume; onPause unregisters only when finishing, and
        // onDestroy unregisters again on the way out.
        super.delegate.getLanladexApplication().getEventManager().register(this,
                EnumSet.of(EventType.LIST_ITEM_UPDATE, EventType.LIST_ITEMS_REFRESHED));
    }

    @Override
    public void onPause() {
        super.onPause();
        // A paused activity that is not finishing keeps receiving events.
        if (super.isFinishing()) {
            super.delegate.getLanladexApplication().getEventManager().unregister(this,
                    EnumSet.of(EventType.LIST_ITEM_UPDATE, EventType.LIST_ITEMS_REFRESHED));
        }
    }

    @Override
    public void onDestroy() {
        super.delegate.getLanladexApplication().getEventManager().unregister(this,
                EnumSet.of(EventType.LIST_ITEM_UPDATE, EventType.LIST_ITEMS_REFRESHED));
        super.onDestroy();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ifolder_selector);
        getLanladexList().setOnItemClickListener(this);
        getLanladexList().setLongClickable(false);
        Button cancelButton = findViewById(R.id.ifolder_selector_button_cancel);
        cancelButton.setOnClickListener(new DialogCloseClickListener(this));
        selectButton = findViewById(R.id.ifolder_selector_button_select);
        selectButton.setOnClickListener(new ResultClickListener(this));
        currentFolderText = findViewById(R.id.ifolder_selector_current_folder);
        this.topBar = findViewById(R.id.ifolder_selector_topbar);

        Object retained = getLastNonConfigurationInstance();
        // A retained adapter becomes the list's adapter here, so refresh later finds one and
        // builds nothing.
        if (retained != null) {
            setListAdapter((FileBrowserAdapter) retained);
            updateView(getLanladexList().getAdapter().isReady());
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View,
     * int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // When I click an itemInfo in my list I want it to navigate
        final ItemInfo row = getLanladexList().getAdapter().getEntry(position);

        // SimpleItemInfo rows skip the checks and always open. Other rows need a navigable,
        // accessible item, and devices also need an account allowed to use devices.
        if (!(row instanceof SimpleItemInfo)) {
            if (row.getItem() == null || !AccessChecker.isNavigable(row.getItem()))
                return;
            if (!AccessChecker.isAccessible(row.getItem(), getLanladexService().getAccount()))
                return;
            if (row.getItem() instanceof Device2)
                if (!getLanladexService().getAccount().canUseDevices())
                    return; // cannot navigate into a device
        }
        // Show the row's item source in a new adapter and reload it
        final BrowserHost hostadapter = row.getSource();
        // A fresh adapter is made for each navigation, and its source is reloaded only after it is
        // attached.
        final FileBrowserAdapter visual = new FileBrowserAdapter(hostadapter, true);
        super.setListAdapter(visual);
        hostadapter.reload();
        updateView(((LanladexListView) super.getListView()).getAdapter().isReady());
    }

    final void updateView(final boolean isReady) {
        findViewById(R.id.ifolder_selector_loading_list_view).setVisibility(isReady ? View.GONE : View.VISIBLE);
        if (getLanladexList().getAdapter().getFolder() != null) {
            try {
                // The button follows whether files can be added to the shown folder; when that
                // query throws, EnableSelectButtonTask is run with the current parent instead.
                selectButton.setEnabled(getLanladexList().getAdapter().canAddFiles());
            } catch (FlaggedException e) {
                new EnableSelectButtonTask(this, this).execute(new TorrentSession[]{getLanladexList().getCurrentParent()});
            }
        }
        // Kept when titleOf throws, so the bar then shows "...".
        String title = "...";
        final TorrentSession currentItem = getLanladexList().getCurrentParent();
        if (currentItem != null) {
            // The top container shows the dashboard label instead of an item title.
            if (currentItem instanceof RootContainer) {
                topBar.setVisibility(View.VISIBLE);
                currentFolderText.setText(R.string.dashboard_mygroups);
            } else {
                try {
                    title = ItemTitles.titleOf(currentItem);
                } catch (FlaggedException e) {
                }
                // A null or empty title hides the bar.
                topBar.setVisibility((title == null || title.length() == 0) ? View.GONE : View.VISIBLE);
                currentFolderText.setText(title);
            }
        } else {
            topBar.setVisibility(View.GONE);
        }
        final LanladexApplication app = super.delegate.getLanladexApplication();
        if (app != null) {
            // Records the current item, null at the top level, as the application's current
            // screen.
            app.setCurrentScreen(currentItem);
        }
        if (super.delegate != null)
            super.delegate.invalidateMenu();
    }

    /*
     * Routes a model event onto this view
     */
    @Override
    public final void onEvent(final EventType event, final Object obj) {
        // Events may arrive off the UI thread, so the view work is posted with runOnUiThread.
        switch (event) {
        case LIST_ITEM_UPDATE:
            // If there is an item to update
            if (obj != null) {
                // Update events without an item are ignored.
                runOnUiThread(new ItemRefreshRunnable(this, obj));
            }
            break;

        case LIST_ITEMS_REFRESHED:
            runOnUiThread(new ListRefreshRunnable(this));
            break;

        default:
            break;
        }
    }

}
