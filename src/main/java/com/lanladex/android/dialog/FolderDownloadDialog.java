/*
 * Runs a folder download as a chain of managed dialogs. The chain is an options question (17)
 * about including subfolders and overwriting existing files, then a preparation spinner (32), then
 * a progress view (18) for the current file and the whole folder. Two failure dialogs complete it:
 * one after preparing the file list (20) and one after starting the download (21). onCreate opens
 * the question on a fresh start with the folder name, item key and local path from the intent. The
 * button listeners carry this activity and the dialog's bundle onward. Download events registered
 * in onResume are posted to the UI thread through onEvent. The two static helpers turn a list of
 * FolderItem entries into bytes and back, resolving each key through the storage backend when
 * reading.
 */
package com.lanladex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.activity.BaseActivity;
import com.lanladex.android.service.LanladexService;

import codec.BufferCodec;
import download2.FolderItem;
import app.event2.EventListener;
import app.event2.EventType;
import keystore.ItemKeyParser;
import torrent.ItemKey;
import torrent.Torrent;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FolderDownloadDialog extends BaseActivity implements EventListener {
    FolderDownloadViewHolder folderProgressViews;
    FolderDownloadTask downloadTask;

    /**
     * Reads the list of local files and their items written by
     * {@link #writeDownloadEntries(List)}.
     */
    static List readDownloadEntries(FolderDownloadDialog dialog, byte[] data) {
        // Layout is an int count, then a path string and the item key bytes per entry. Each key is
        // resolved through the storage backend, so getLanladexService() must be non-null; a count of
        // 0 gives an empty list.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The first int is the entry count and sizes the list; a negative count makes the
        // ArrayList constructor throw IllegalArgumentException.
        int count = BufferCodec.readInt(buffer);
        List entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Fetched per entry and dereferenced at once, so a null service fails on the first
            // entry, and only when count is above zero.
            LanladexService service = dialog.getLanladexService();
            File file = new File(BufferCodec.readString(buffer));
            ItemKey itemKey = ItemKeyParser.parse(BufferCodec.readBytes(buffer));
            // Each stored path is paired with its looked-up item, keeping the order in which
            // entries were written.
            Torrent torrent = service.getStorageBackend().lookup(itemKey);
            entries.add(new FolderItem(file, torrent));
        }
        return entries;
    }

    /**
     * Every element must be a FolderItem. The whole allocated array is returned; any unused
     * trailing bytes are ignored by the reader, which stops after count entries.
     */
    static byte[] writeDownloadEntries(List entries) {
        // count, then per entry its path and its key with the key's length
        int size = 4;
        // The total is summed first so one buffer holds everything: 4 bytes for the count plus,
        // per entry, the path's encoded size, 4 and the key length. Two entries with path sizes 30
        // and 40 and 20-byte keys give 4 + (30+4+20) + (40+4+20) = 122.
        for (FolderItem entry : (List<FolderItem>) entries) {
            size = BufferCodec.sizeOf(entry.localFile.getAbsolutePath()) + 4
                    + entry.remoteNode.getInfoHash().toBytes().length + size;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        BufferCodec.writeInt(entries.size(), buffer);
        for (FolderItem entry : (List<FolderItem>) entries) {
            byte[] keyBytes = entry.remoteNode.getInfoHash().toBytes();
            // Each entry is encoded into its own buffer of the size counted above and then copied
            // in whole; if the two sizes disagree, put throws BufferOverflowException.
            ByteBuffer entryBuffer = ByteBuffer.allocate(4 + keyBytes.length
                    + BufferCodec.sizeOf(entry.localFile.getAbsolutePath()));
            BufferCodec.writeString(entry.localFile.getAbsolutePath(), entryBuffer);
            BufferCodec.writeBytes(keyBytes, entryBuffer);
            buffer.put(entryBuffer.array());
        }
        return buffer.array();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only when finishing; a pause for any other reason keeps events flowing, and
        // onDestroy unregisters regardless.
        if (isFinishing()) {
            getLanladexApplication()
                    .getEventManager()
                    .unregister(
                            this,
                            EnumSet.of(EventType.DOWNLOAD_STARTED,
                                    EventType.DOWNLOAD_PROGRESS,
                                    EventType.DOWNLOAD_DONE,
                                    EventType.DOWNLOAD_FAILED));
        }
    }

    @Override
    public void onDestroy() {
        getLanladexApplication()
                .getEventManager()
                .unregister(
                        this,
                        EnumSet.of(EventType.DOWNLOAD_STARTED,
                                EventType.DOWNLOAD_PROGRESS,
                                EventType.DOWNLOAD_DONE,
                                EventType.DOWNLOAD_FAILED));
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marks a recreation so onCreate does not open the options question again over the
        // restored dialogs.
        savedInstanceState.putBoolean("extra.configChange", true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration repeats on every resume; the matching unregister calls are in onPause (when
        // finishing) and onDestroy.
        getLanladexApplication()
                .getEventManager()
                .register(
                        this,
                        EnumSet.of(EventType.DOWNLOAD_STARTED,
                                EventType.DOWNLOAD_PROGRESS,
                                EventType.DOWNLOAD_DONE,
                                EventType.DOWNLOAD_FAILED));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null
                || !savedInstanceState.getBoolean("extra.configChange", false)) {
            // The options dialog and its listener receive this bundle, built from the three intent
            // extras.
            Bundle parameters = new Bundle();
            parameters.putString("extra.lanladexFileName", getIntent()
                    .getStringExtra("extra.lanladexFileName"));
            parameters.putByteArray("extra.itemUniqueKey", getIntent()
                    .getByteArrayExtra("extra.itemUniqueKey"));
            parameters.putString("extra.localFilePath", getIntent()
                    .getStringExtra("extra.localFilePath"));
            showDialog(17, parameters);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle parameters) {
        // Each case updates its dialog on every showing from that showDialog call's bundle,
        // because onCreateDialog runs only once per id.
        switch (id) {
            // include subfolders question
            case 17:
                ((CheckBox) dialog.findViewById(R.id.include_subfolders))
                        .setChecked(AppPreferences
                                .isIncludeSubfolders(FolderDownloadDialog.this));
                break;
            // folder download progress
            case 18:
                // see if we've missed anything in the meantime, if yes stop now
                // because the service seems already done.
                if (getLanladexService() != null
                        && getLanladexService().getDownloadController().getFolderDownload() == null) {
                    // When a service is bound and reports no folder download, the download ended
                    // while this dialog was away, so the activity closes; with no bound service
                    // the check is skipped.
                    finish();
                }
                break;

            // fetching the folder's files failed
            case 20:
                ((AlertDialog) dialog)
                        .setMessage(String
                                .format(getString(R.string.folder_download_prepare_failed_message),
                                        parameters
                                                .getInt("extra.failedDownloadsMessage")));
                // Continue is enabled only when folder files are known: folderFiles 3 enables it,
                // while a missing "extra.folderFiles" reads as 0 and disables it.
                int folderFiles = parameters.getInt("extra.folderFiles");
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(folderFiles > 0);
                break;
            // starting the download failed
            case 21:
                ((AlertDialog) dialog)
                        .setMessage(String
                                .format(getString(R.string.folder_download_failed_retry),
                                        parameters
                                                .getInt("extra.failedDownloadsMessage")));
                break;
            default:
                super.onPrepareDialog(id, dialog, parameters);
        }

    }

    @Override
    public Dialog onCreateDialog(int id, Bundle parameters) {
        Dialog dialog;
        // One builder is made on every call, though id 32 and the default case do not use it.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                FolderDownloadDialog.this);
        switch (id) {
            case 17:
                // Only this dialog is cancelable; the positive listener receives both checkboxes
                // and the bundle, so it reads the user's choices at click time.
                builder.setCancelable(true);
                builder.setTitle(R.string.menu_list_download);
                View questionView = getLayoutInflater().inflate(
                        R.layout.include_subfolders_dialog, null);
                ((TextView) questionView.findViewById(R.id.message))
                        .setText(String
                                .format(getString(R.string.folder_download_include_subs),
                                        parameters.getString("extra.lanladexFileName")));
                CheckBox includeSubfolders = questionView
                        .findViewById(R.id.include_subfolders);
                CheckBox overwriteExisting = questionView
                        .findViewById(R.id.overwrite_existing);
                builder.setView(questionView);
                builder.setNegativeButton(android.R.string.cancel,
                        new FolderDownloadCloseListener(FolderDownloadDialog.this));
                builder.setPositiveButton(R.string.menu_list_download,
                        new FolderDownloadOptionsListener(
                        FolderDownloadDialog.this, includeSubfolders,
                        overwriteExisting, parameters));
                builder.setOnCancelListener(new FolderDownloadCancelListener2(
                        FolderDownloadDialog.this));
                dialog = builder.create();
                break;
            case 18:
                builder.setTitle(String.format(
                        getString(R.string.folder_download_title),
                        parameters.getString("extra.lanladexFileName")));

                View view = getLayoutInflater().inflate(
                        R.layout.folder_download_dialog, null);
                folderProgressViews = new FolderDownloadViewHolder(this);
                folderProgressViews.nameView = view
                        .findViewById(R.id.current_file_title);
                folderProgressViews.progressBar = view
                        .findViewById(R.id.current_file_progress);
                // The current-file bar gets a 0..100 scale; the folder bar only has its progress
                // reset and keeps the maximum from its layout or default.
                folderProgressViews.progressBar.setMax(100);
                folderProgressViews.progressBar.setProgress(0);
                folderProgressViews.sizeView = view
                        .findViewById(R.id.current_file_progress_percent);
                folderProgressViews.statusView = view
                        .findViewById(R.id.current_file_progress_summary);
                folderProgressViews.totalProgressBar = view
                        .findViewById(R.id.folder_progress);
                folderProgressViews.totalProgressBar.setProgress(0);
                folderProgressViews.countView = view
                        .findViewById(R.id.folder_progress_file_summary);
                folderProgressViews.percentView = view
                        .findViewById(R.id.folder_progress_file_size_summary);
                builder.setView(view);
                // Not cancelable, so Abort is the only way out of the progress view.
                builder.setCancelable(false);
                builder.setNeutralButton(
                        getString(R.string.folder_download_abort),
                        new FolderDownloadAbortListener(
                        FolderDownloadDialog.this));
                dialog = builder.create();
                break;
            case 20:
                builder.setTitle(R.string.folder_download_prepare_failed_title);
                // The message is set here on first creation and again in onPrepareDialog, because
                // later showings of id 20 may carry a different failure count.
                builder.setMessage(String
                        .format(getString(R.string.folder_download_prepare_failed_message),
                                parameters
                                        .getInt("extra.failedDownloadsMessage")));
                // Abort, Retry and Continue each get their own listener; Retry and Continue also
                // receive the bundle from this dialog's first creation.
                builder.setNegativeButton(R.string.folder_download_abort,
                        new FolderDownloadFinishListener(
                        FolderDownloadDialog.this));
                builder.setNeutralButton(R.string.button_retry,
                        new FolderDownloadStartListener(
                        FolderDownloadDialog.this, parameters));
                builder.setPositiveButton(R.string.button_continue,
                        new FolderDownloadConfirmListener(
                        FolderDownloadDialog.this, parameters));
                builder.setCancelable(false);
                dialog = builder.create();
                break;
            // folder preparation progress
            case 32:
                // An indeterminate spinner that back cannot cancel; the neutral Abort button is
                // its only control.
                ProgressDialog progressDialog = new ProgressDialog(
                        FolderDownloadDialog.this);

                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.menu_list_download);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);

                progressDialog
                        .setMessage(getString(R.string.folder_download_preparing));
                progressDialog.setButton(
                        DialogInterface.BUTTON_NEUTRAL,
                        getString(R.string.folder_download_abort),
                        new FolderDownloadCancelListener(
                        FolderDownloadDialog.this));
                dialog = progressDialog;
                break;
            case 21:
                builder.setTitle(R.string.folder_download_prepare_failed_title);
                // As with id 20, the count here comes from the first creation and onPrepareDialog
                // rewrites it on each later showing.
                builder.setMessage(String
                        .format(getString(R.string.folder_download_failed_retry),
                                parameters
                                        .getInt("extra.failedDownloadsMessage")));
                builder.setCancelable(false);
                // Cancel and Retry both receive the bundle, so either can act on the same download
                // data.
                builder.setNegativeButton(android.R.string.cancel,
                        new FolderDownloadSavedListener(
                                FolderDownloadDialog.this,
                                parameters));
                builder.setPositiveButton(R.string.button_retry,
                        new FolderDownloadRetryListener(
                        FolderDownloadDialog.this, parameters));
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id, parameters);
                break;
        }
        return dialog;
    }

    /**
     * Download Activity Callbacks, Events from background tasks / service
     */

    @Override
    public final void onEvent(EventType type, Object parameter) {
        // Each event and its parameter are posted to the UI thread, where a FolderDownloadUpdater
        // applies them with this activity.
        runOnUiThread(new FolderDownloadUpdater(this, parameter, type));
    }
}
