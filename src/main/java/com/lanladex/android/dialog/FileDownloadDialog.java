/*
 * Drives a single file download through one managed progress dialog (id 19) and keeps that dialog
 * updated from download events. The first refresh starts the download from the intent extras: item
 * key, local path, and the keep and overwrite flags. It then sets initialized, which is saved
 * across recreation. Because of that flag, a later refresh replays the running download's last
 * event instead of starting the download again. The activity listens for four download event types
 * from onResume until it finishes or is destroyed. onEvent forwards each event to the UI thread as
 * a FileDownloadUpdater. The dialog's progress bar and texts are held in progressViews, filled
 * when the dialog is created.
 */
package com.lanladex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanladex.android.R;
import com.lanladex.android.activity.BaseActivity;

import app.codec2.Formats;
import download2.Download;
import app.event2.EventListener;
import app.event2.EventType;
import keystore.ItemKeyParser;
import torrent.ItemKey;

import java.io.File;
import java.util.EnumSet;

public class FileDownloadDialog extends BaseActivity implements EventListener {

    private boolean initialized = false;
    FileDownloadViews progressViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means recreation: the flag is restored, and the dialog is left to the
        // activity's managed-dialog restore instead of being shown again.
        if (savedInstanceState != null) {
            initialized = savedInstanceState.getBoolean(
                    "extra.isInitialized", false);
        } else {
            showDialog(19);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getLanladexApplication().getEventManager().register(
                this,
                EnumSet.of(EventType.DOWNLOAD_STARTED,
                        EventType.DOWNLOAD_PROGRESS, EventType.DOWNLOAD_DONE,
                        EventType.DOWNLOAD_FAILED));
    }

    @Override
    public void onPause() {
        super.onPause();
        // While merely paused the activity stays registered, so events keep arriving; it
        // unregisters here only when finishing, and onDestroy unregisters in every case.
        if (isFinishing()) {
            getLanladexApplication().getEventManager().unregister(
                    this,
                    EnumSet.of(EventType.DOWNLOAD_STARTED,
                            EventType.DOWNLOAD_PROGRESS,
                            EventType.DOWNLOAD_DONE,
                            EventType.DOWNLOAD_FAILED));
        }
    }

    @Override
    public void onDestroy() {
        getLanladexApplication().getEventManager().unregister(
                this,
                EnumSet.of(EventType.DOWNLOAD_STARTED,
                        EventType.DOWNLOAD_PROGRESS, EventType.DOWNLOAD_DONE,
                        EventType.DOWNLOAD_FAILED));
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("extra.configChange",
                true);
        savedInstanceState.putBoolean("extra.isInitialized",
                initialized);
    }

    @Override
    public final void refresh() {
        super.refresh();
        ItemKey parseItemKey = ItemKeyParser.parse(getIntent()
                .getByteArrayExtra("extra.itemUniqueKey"));
        // The download starts once across recreations, since initialized is set right after the
        // call and saved in onSaveInstanceState; absent extras give keepFile true and override
        // false.
        if (!initialized) {
            File localFile = new File(getIntent().getStringExtra("extra.localFilePath"));
            boolean keepFile = getIntent().getBooleanExtra("extra.keepFile", true);
            boolean override = getIntent().getBooleanExtra("extra.overwriteFile", false);
            getLanladexService().getDownloadController().startFileDownload(parseItemKey, localFile, keepFile, override);
            initialized = true;
        } else {
            // replay the state of the running download
            Download download = getLanladexService().getDownloadController().getFileDownload();
            // With no running download there is nothing to replay and the views keep their values;
            // otherwise the last event and the stats go through onEvent as if just received.
            if (download != null) {
                onEvent(download.getStats().lastEvent,
                        download.getStats());
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle parameters) {
        switch (id) {
            // download progress dialog
            case 19:
                // Reset to 0% and "0 / total" on every showing; a missing item size reads as 0.
                progressViews.percentText
                        .setText(Formats.formatNumber(0) + "%");
                progressViews.statusText.setText(Formats
                        .formatBytes(0)
                        + " / "
                        + Formats
                        .formatBytes(getIntent().getLongExtra("extra.itemSize",
                                0)));
                break;
            default:
                super.onPrepareDialog(id, dialog, parameters);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 19:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setCancelable(false);
                boolean keepFile = getIntent().getBooleanExtra("extra.keepFile", true);
                // The title separates keeping the file from only opening it; keepFile defaults to
                // true.
                if (keepFile) {
                    builder.setTitle(R.string.menu_list_download);
                } else {
                    builder.setTitle(R.string.menu_list_open);
                }
                LayoutInflater factory = getLayoutInflater();
                View downloadDialog = factory.inflate(
                        R.layout.download_dialog, null);
                ((TextView) downloadDialog
                        .findViewById(R.id.file_name))
                        .setText(getIntent().getStringExtra("extra.lanladexFileName"));
                // progressViews is assigned only here; onPrepareDialog relies on it, which holds
                // because a managed dialog is always created before it is prepared.
                progressViews = new FileDownloadViews(this, (byte) 0);
                progressViews.progressBar = downloadDialog
                        .findViewById(R.id.progress);
                progressViews.percentText = downloadDialog
                        .findViewById(R.id.progress_percent);
                progressViews.percentText.setText(Formats
                        .formatNumber(0) + "%");
                progressViews.statusText = downloadDialog
                        .findViewById(R.id.progress_summary);
                progressViews.statusText.setText(Formats
                        .formatBytes(0)
                        + " / "
                        + Formats
                        .formatBytes(getIntent().getLongExtra("extra.itemSize", 0)));
                builder.setView(downloadDialog);
                // The dialog cannot be cancelled by back, so this abort button is the only way to
                // leave it.
                builder.setNeutralButton(
                        getString(R.string.folder_download_abort),
                        new FileDownloadAbortListener(this));
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Events from background tasks / service
     */
    long downloadedBytes;
    int lastProgressPercent;
    long lastProgressBytes;
    long totalBytes;

    @Override
    public final void onEvent(EventType type, Object parameter) {
        // Events may come from other threads, so the update is posted to the UI thread with the
        // event type, its parameter and this activity.
        runOnUiThread(new FileDownloadUpdater(this, parameter, type));
    }

}
