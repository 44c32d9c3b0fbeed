/*
 * Downloads a list of items one after another, each as a FileDownload that shares the folder stats
 * and reports back through this listener. downloadNext takes the first item off the list, so the
 * caller's list is consumed, and when the list is empty the folder slot is cleared. Each file
 * event is handled by FolderEventTask, which counts the file and calls downloadNext again, and an
 * app-wide FOLDER_DOWNLOAD_ABORT is handled by FolderAbortTask; both run on the pool.
 */
package download2;

import app.error.FlaggedException;
import app.event2.EventListener;
import app.event2.EventType;
import com.lanladex.android.service.LanladexService;
import java.io.File;
import java.util.EnumSet;
import java.util.List;
import pool.TaskExecutor;

public final class FolderDownload implements EventListener, DownloadCompletionListener {

    final FolderDownloadStats folderStats;
    final LanladexService service;
    private final List<FolderItem> files;
    private final boolean overwrite;
    /** The item downloading now, recorded as failed when its download fails. */
    FolderItem current;

    public FolderDownload(LanladexService service, List<FolderItem> files, FolderDownloadStats stats, boolean overwrite) {
        this.service = service;
        this.files = files;
        this.folderStats = stats;
        this.overwrite = overwrite;

        service.getApp().getEventManager().addListener(this, EnumSet.of(EventType.FOLDER_DOWNLOAD_ABORT));
    }

    public final void downloadNext() {
        if (files.size() > 0) {
            FolderItem item = current = files.remove(0);
            try {
                item.remoteNode.awaitReady(5 * 1000);

                folderStats.remoteKey = item.remoteNode.getInfoHash();
                // The file goes into item.localFile under the torrent's name; passing true as
                // overwrite means DONE always arrives after a media scan, and this folder's
                // overwrite flag becomes the verify flag.
                FileDownload singleDownload = new FileDownload(service, new File(item.localFile,
                        item.remoteNode.getFileName().getName()),
                        true , folderStats, overwrite, this);

                TaskExecutor.instance.submit(singleDownload);

            } catch (FlaggedException e){
                // Reported as the item's failed file event, which records it and goes on.
                onFileEvent(EventType.DOWNLOAD_FAILED, folderStats);
            } catch (InterruptedException e) {
                // The item is recorded as failed, but no next item is started from here.
                Thread.currentThread().interrupt();
                folderStats.addFailedDownload(item);
            }
        } else {
            service.getDownloadController().clearFolderDownload();
        }
    }

    @Override
    public final void onEvent(EventType event, Object eventData) {
        TaskExecutor.instance.submit(new FolderAbortTask(this, event));
    }

    @Override
    public final void onFileEvent(EventType event, DownloadStats fileDownload) {
        TaskExecutor.instance.submit(new FolderEventTask(this, event, fileDownload));
    }
}
