/*
 * Walks a remote folder in the background to collect the files to download, then hands them to the
 * download controller in onSuccess. runInBackground calls downloadItems, which looks up the folder
 * by key and descends through downloadFolder. That walk fills pendingFiles, failedFiles and
 * totals, which onSuccess then reads. Only the first key passed to execute is used, and whether
 * subfolders are walked is read from the preferences once, at construction.
 */
package com.lanladex.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.access.CodeSets;
import async.BackgroundTask;
import app.error.FlaggedException;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import download2.FolderDownloadStats;
import download2.FolderItem;
import torrent.Torrent;
import torrent.TorrentSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class FolderDownloadTask extends BackgroundTask {

    final FolderDownloadDialog dialog;
    /**
     * Ready, unrestricted files, each paired with the local directory it belongs in.
     */
    private final List<FolderItem> pendingFiles = new ArrayList<FolderItem>();
    /**
     * Items whose wait or listing failed with a retryable error; non-retryable errors on single
     * children are dropped.
     */
    private final List<FolderItem> failedFiles = new ArrayList<FolderItem>();
    private final boolean recursive;
    private final FolderDownloadStats totals;

    @Override
    protected final Object runInBackground(Object[] input) {
        return downloadItems((byte[][]) input);
    }

    @Override
    protected final void onSuccess(Context context, Object output) {
        if ((Boolean) output) {
            // A folder with no files and no failures finishes the activity without starting a
            // download.
            if (pendingFiles.size() > 0) {
                dialog.getLanladexService().getDownloadController()
                        .startFolderDownload(pendingFiles, totals, AppPreferences.isReplaceFiles(dialog));
                ((Activity) context).showDialog(18, args);
                dialog.downloadTask = null;
            } else {
                ((Activity) context).finish();
            }
        } else {
            // False with no recorded failures can only come from a non-retryable error on the top
            // folder, so the user gets a generic message.
            if (failedFiles.size() == 0) {
                Toast.makeText(dialog, R.string.error_download_failed_msg, Toast.LENGTH_LONG).show();
                ((Activity) context).finish();
            } else {
                // Some failed, maybe they will retry
                args.putInt("extra.failedDownloadsMessage", failedFiles.size());
                args.putInt("extra.folderFiles", totals.filesTotal);
                args.putLong("extra.folderSize", totals.folderSize);
                // FolderDownloadConfirmListener reads these keys back if the user goes on with the
                // files that were found.
                args.putByteArray("extra.itemsToDownload", FolderDownloadDialog.writeDownloadEntries(pendingFiles));
                ((Activity) context).showDialog(20, args);
            }
        }
    }

    public FolderDownloadTask(FolderDownloadDialog dialog, Activity activity, Bundle args) {
        super(activity, args, null);
        this.dialog = dialog;
        this.recursive = AppPreferences.isIncludeSubfolders(dialog);
        this.totals = new FolderDownloadStats();
    }

    private Boolean downloadItems(byte[]... keys) {
        final File localFile = new File(args.getString("extra.localFilePath"));
        if (keys.length == 0)
            return true;
        TorrentSession item = (TorrentSession) dialog.getLanladexService().getStorageBackend().lookupBytes(keys[0]);
        try {
            downloadFolder(localFile, item);
        } catch (final FlaggedException e) {
            if (e.isRetryable()) {
                failedFiles.add(new FolderItem(localFile, item));
            } else {
                return false;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method falls through, reporting success if
            // nothing has failed so far.
            Thread.currentThread().interrupt();
        }
        return failedFiles.size() == 0;
    }

    private void downloadFolder(final File local, final TorrentSession item)
            throws FlaggedException, InterruptedException {
        item.loadChildren(10000);
        if (this.recursive) {
            try {
                final Torrent[] folders = item.listChildren(false, CodeSets.FOLDER);
                // These are folders and we have to recursively add them
                for (int i = 0; i < folders.length; i++) {
                    try {
                        folders[i].awaitReady(10000);
                        final String folderName = folders[i].getName();
                        // Restricted folders are skipped, as are names that would not map to a
                        // directory directly under local.
                        if (!AccessChecker.isRestricted(folders[i]) && isChildName(local, folderName)) {
                            final File nested = new File(local, folderName);
                            nested.mkdirs();
                            downloadFolder(nested, (TorrentSession) folders[i]);
                        }
                    } catch (final FlaggedException e) {
                        // A failed subfolder is recorded once as a whole, and its siblings are
                        // still walked.
                        if (e.isRetryable()) {
                            failedFiles.add(new FolderItem(local, folders[i]));
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (FlaggedException e1) {
                Log.w("lanladex.folderDownloadDialog", "IEE requestChildren(false, FOLDER)", e1);
                // A failure to list subfolders abandons this folder before any of its files are
                // counted.
                throw e1;
            }
        }
        try {
            // Kind 18 is the kind RenameDialog treats as a file.
            Torrent[] files = item.listChildren(false, new byte[]{18});
            for (int i = 0; i < files.length; i++) {
                try {
                    files[i].awaitReady(10000);
                    if (!AccessChecker.isRestricted(files[i])) {
                        // Example: three ready files of sizes 10, 20 and 30 add 3 to filesTotal
                        // and 60 to folderSize.
                        totals.filesTotal++;
                        totals.folderSize += files[i].getSize();
                        pendingFiles.add(new FolderItem(local, files[i]));
                    }
                } catch (FlaggedException e1) {
                    if (e1.isRetryable()) {
                        failedFiles.add(new FolderItem(local, files[i]));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } catch (FlaggedException e1) {
            // The caller records this folder as failed or ends the walk
            throw e1;
        }
    }

    private static boolean isChildName(final File parent, final String name) {
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
            return false;
        }
        final File child = new File(parent, name);
        // Example: the name "a/b" under parent p gives a child whose parent is p/a rather than p,
        // so it is rejected and each created directory stays directly under its parent.
        return parent.equals(child.getParentFile()) && name.equals(child.getName());
    }

    @Override
    protected final void onError(Context context, Exception e) {
        ((Activity) context).finish();
    }

}
