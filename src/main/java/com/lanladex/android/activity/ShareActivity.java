package com.lanladex.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.access.ElementKey;
import app.access.FileName;
import app.browser.BrowserHost;
import app.browser.DashboardList;
import app.error.FlaggedException;
import app.event2.EventListener;
import app.event2.EventType;
import app.io.OwnerElementKey;
import com.lanladex.android.ItemTitles;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.ItemInfo;
import com.lanladex.android.view.LanladexListView;
import torrent.TorrentSession;
import ui.adapter.FileBrowserAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Target of the system share action: the shared files become upload entries, the user browses to
 * a folder and uploads them there. Dialog 14 confirms the upload (the name of a single file, or a
 * check of all names), dialog 15 asks about the first entry whose name is invalid or taken.
 */
public class ShareActivity extends LanladexListActivity implements AdapterView.OnItemClickListener, EventListener {

    final List<UploadEntry> entries = new ArrayList<UploadEntry>();

    Button uploadButton;

    private TextView currentFolderText;

    private View topBar;

    public final LanladexListView getItemListView() {
        return (LanladexListView) getListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ifolder_selector);
        getItemListView().setOnItemClickListener(this);
        findViewById(R.id.ifolder_selector_button_cancel).setOnClickListener(new ShareFinishListener(this));
        uploadButton = findViewById(R.id.ifolder_selector_button_select);
        uploadButton.setText(R.string.share_upload_here);
        uploadButton.setEnabled(false);
        uploadButton.setOnClickListener(new ShowDialogClickListener(this));
        currentFolderText = findViewById(R.id.ifolder_selector_current_folder);
        topBar = findViewById(R.id.ifolder_selector_topbar);
        readEntries(getIntent());
    }

    /**
     * One entry for each shared stream; shared text without a stream becomes a text file.
     */
    private void readEntries(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        List<Uri> uris = new ArrayList<Uri>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        } else {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                uris.add(stream);
            }
        }
        for (Uri uri : uris) {
            File file = fileOf(uri);
            if (file != null) {
                entries.add(new UploadEntry(this, file, file.getName()));
            }
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (uris.isEmpty() && text != null) {
            try {
                File file = new File(getCacheDir(), "shared-text.txt");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                entries.add(new UploadEntry(this, file, file.getName()));
            } catch (IOException e) {
                Toast.makeText(this, R.string.error_message_default, Toast.LENGTH_LONG).show();
            }
        }
    }

    private File fileOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? new File(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public final void refresh() {
        super.refresh();
        if (getListAdapter() == null) {
            BrowserHost itemSource = new DashboardList(getLanladexService());
            FileBrowserAdapter adapter = new FileBrowserAdapter(itemSource, true);
            setListAdapter(adapter);
            itemSource.reload();
            refreshItems(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemInfo row = getItemListView().getAdapter().getEntry(position);
        if (row.getItem() != null && !AccessChecker.isNavigable(row.getItem())) {
            return;
        }
        BrowserHost source = row.getSource();
        setListAdapter(new FileBrowserAdapter(source, true));
        source.reload();
        refreshItems(this);
    }

    /**
     * Shows the current folder in the top bar, and lets a background load decide whether the
     * upload button is enabled there.
     */
    static void refreshItems(ShareActivity activity) {
        TorrentSession folder = activity.getItemListView().getCurrentParent();
        activity.uploadButton.setEnabled(false);
        if (folder == null) {
            activity.topBar.setVisibility(View.GONE);
            return;
        }
        String title = "...";
        try {
            title = ItemTitles.titleOf(folder);
        } catch (FlaggedException e) {
        }
        activity.topBar.setVisibility(View.VISIBLE);
        activity.currentFolderText.setText(title);
        new ListRefreshTask(activity, activity).execute(new TorrentSession[] { folder });
    }

    static boolean nameExists(TorrentSession directory, String name) {
        try {
            return directory.hasChild(new FileName(name));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uploads the entry as a new file under its name; with overwrite an existing file of that name
     * gets the upload as its new version instead.
     */
    static void uploadEntry(ShareActivity activity, TorrentSession directory, UploadEntry entry, boolean overwrite) {
        if (overwrite && nameExists(directory, entry.name)) {
            uploadAsFile(activity, directory, entry, overwrite);
        } else {
            activity.getLanladexService().getUploadManager().queueNamedUpload(directory, entry.file, entry.name, owner(activity), false);
        }
    }

    /**
     * Uploads the entry as the new version of the file of the same name, or as a new file when
     * there is none.
     */
    static void uploadAsFile(ShareActivity activity, TorrentSession directory, UploadEntry entry, boolean overwrite) {
        activity.getLanladexService().getUploadManager().queueUploadIfAbsent(directory, entry.file, entry.name, owner(activity), false);
    }

    private static OwnerElementKey owner(ShareActivity activity) {
        LanladexService service = activity.getLanladexService();
        ElementKey rootKey = service.getAccount().getBackend().getRootKey();
        return new OwnerElementKey(rootKey, rootKey);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        TorrentSession directory = getItemListView().getCurrentParent();
        switch (id) {
        case 14:
            if (entries.size() == 1) {
                EditText nameField = new EditText(this);
                nameField.setText(entries.get(0).name);
                return new AlertDialog.Builder(this).setTitle(R.string.menu_list_rename).setView(nameField)
                        .setPositiveButton(android.R.string.ok, new ConfirmUploadListener(this, nameField, directory))
                        .setNegativeButton(android.R.string.cancel, new DismissDialogListener2(this)).create();
            }
            UploadTask task = new UploadTask(this, directory, false);
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.share_uploading));
            progress.setOnCancelListener(new CancelTaskListener2(this, task));
            task.execute();
            return progress;
        case 15:
            return createNameDialog(directory);
        default:
            return super.onCreateDialog(id, args);
        }
    }

    /**
     * The first entry whose name is invalid or taken, with a field for a new name and, for a taken
     * name, a box to replace the existing file.
     */
    private Dialog createNameDialog(TorrentSession directory) {
        int position = 0;
        for (int i = 0; i < entries.size(); i++) {
            UploadEntry e = entries.get(i);
            if (!FileName.isValid(e.name) || nameExists(directory, e.name)) {
                position = i;
                break;
            }
        }
        UploadEntry entry = entries.get(position);
        boolean invalid = !FileName.isValid(entry.name);
        View view = getLayoutInflater().inflate(R.layout.file_already_exists_dialog, null);
        ((TextView) view.findViewById(R.id.text)).setText(String.format(getString(invalid
                ? R.string.share_invalid_filename_message : R.string.share_already_exists_message), entry.name));
        EditText nameField = view.findViewById(R.id.newfilename);
        nameField.setText(entry.name);
        CheckBox replaceBox = view.findViewById(R.id.replace_file);
        replaceBox.setText(R.string.file_download_file_replace);
        replaceBox.setVisibility(invalid ? View.GONE : View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(invalid ? R.string.share_invalid_filename_title : R.string.share_already_exists_title)
                .setView(view);
        if (entries.size() == 1) {
            builder.setPositiveButton(android.R.string.ok, new ConfirmUploadOptionsListener(this, nameField, directory, replaceBox, invalid));
            builder.setNegativeButton(android.R.string.cancel, new CloseDialogListener(this));
        } else {
            builder.setPositiveButton(android.R.string.ok, new RenameClickListener(this, position, nameField, replaceBox));
            builder.setNeutralButton(R.string.menu_list_delete, new RemoveItemListener(this, position));
            builder.setNegativeButton(android.R.string.cancel, new CloseDialogListener(this));
        }
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        delegate.getLanladexApplication().getEventManager().register(this,
                EnumSet.of(EventType.LIST_ITEM_UPDATE, EventType.LIST_ITEMS_REFRESHED));
    }

    @Override
    public void onDestroy() {
        delegate.getLanladexApplication().getEventManager().unregister(this,
                EnumSet.of(EventType.LIST_ITEM_UPDATE, EventType.LIST_ITEMS_REFRESHED));
        super.onDestroy();
    }

    @Override
    public final void onEvent(EventType event, Object obj) {
        if (event == EventType.LIST_ITEM_UPDATE && obj != null) {
            runOnUiThread(new ItemUpdateRunnable(this, obj));
        } else if (event == EventType.LIST_ITEMS_REFRESHED) {
            runOnUiThread(new RefreshRunnable(this));
        }
    }
}
