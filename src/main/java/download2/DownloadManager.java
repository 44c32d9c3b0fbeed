/*
 * Guards the two download slots so that only one file download and one folder download exist at a
 * time. A start call fills an empty slot and launches the work, or returns the download already
 * there without starting the new one. A file download runs as a pool task, while a folder download
 * begins its first item on the calling thread. Slots are emptied only through the clear calls,
 * which other classes make when a download ends or is aborted.
 */
package download2;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.service.LanladexService;
import java.io.File;
import java.io.IOException;
import java.util.List;
import pool.TaskExecutor;
import torrent.ItemKey;

public final class DownloadManager implements DownloadController {

    private Download fileDownload;
    private FolderDownload folderDownload;
    private final LanladexService service;

    public DownloadManager(LanladexService service) {
        this.service = service;
    }

    @Override
    public final Download startFileDownload(ItemKey remoteNode, File localFile, boolean moveToDownloads, boolean overwrite) {

        if (fileDownload == null) {
            fileDownload = new FileDownload(service, remoteNode, localFile, moveToDownloads, overwrite);
            TaskExecutor.instance.submit(fileDownload);
        } else if (GlobalFlags.debuggable) {
            String message = "File download found, start of new file download aborted. "
                    + "currentFileDownload.currentFileKey=" + fileDownload.getStats().remoteKey + ", key of new download: " + remoteNode;
        }

        return fileDownload;
    }

    @Override
    public final FolderDownload startFolderDownload(List<FolderItem> files, FolderDownloadStats stats, boolean overwrite) {
        if (folderDownload == null) {
            folderDownload = new FolderDownload(service, files, stats, overwrite);
            // downloadNext may wait up to 5 seconds for the first item's torrent before it hands
            // that item's download to the pool.
            folderDownload.downloadNext();
        }
        return folderDownload;
    }

    @Override
    public final void clearFileDownload() {
        if (fileDownload != null) {
            DownloadStats stats = fileDownload.getStats();
            // A file slot is freed only once its stats show DONE, FAILED or ABORT; a running
            // download stays, so a later start call returns it.
            if (stats.isFinished()) {
                fileDownload = null;
            } else if (GlobalFlags.debuggable) {
                String message = "Download not removed as still running, stats.lastEvent=" + stats.lastEvent;
                new IOException();
            }
        } else if (GlobalFlags.debuggable){
            new IOException();
        }
    }

    @Override
    public final Download getFileDownload() {
        return fileDownload;
    }

    @Override
    public final FolderDownload getFolderDownload() {
        return folderDownload;
    }

    @Override
    public final void clearFolderDownload() {
        if (folderDownload != null) {
            folderDownload = null;
        } else if (GlobalFlags.debuggable) {
            new IOException();
        }
    }
}
