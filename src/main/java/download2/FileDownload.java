/*
 * Runs one file transfer from a remote torrent into a local directory and reports its start and
 * end. It checks the connection, looks up the torrent by the stats' key, fills the stats, then
 * lets the torrent's downloader write the file while FileDownloadCallback tracks progress. Events
 * go to the given completion listener, or to the app event manager when there is none. After a
 * successful transfer the DONE event is sent either at once or by MediaScanNotifier once the file
 * has been scanned.
 */
package download2;

import android.util.Log;
import app.access.FileName;
import app.fault.AbortException;
import app.error.FlaggedException;
import app.event2.EventType;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.service.LanladexService;
import java.io.File;
import java.io.IOException;
import torrent.DownloadableTorrent;
import torrent.ItemKey;

public final class FileDownload implements Download {

    private final File parentDirectory;
    private final LanladexService service;

    private final boolean overwrite;
    private final DownloadStats stats;
    private final boolean verify;
    private final String fileName;
    private final DownloadCompletionListener listener;

    /**
     * Builds fresh stats named after the target and sets no listener, so events go to the event
     * manager; the third argument becomes the overwrite flag and the fifth the verify flag.
     */
    public FileDownload(LanladexService service, ItemKey remoteKey, File localTarget, boolean moveToDownloads, boolean verify) {
        this(service, localTarget, moveToDownloads, new DownloadStats(remoteKey, localTarget.getName()), verify, null);
    }

    public FileDownload(LanladexService service, File localTarget, boolean overwrite, DownloadStats stats, boolean verify, DownloadCompletionListener listener) {
        this.service = service;
        this.parentDirectory = localTarget.getParentFile();
        this.overwrite = overwrite;
        this.stats = stats;
        this.verify = verify;
        this.listener = listener;
        fileName = localTarget.getName();
    }

    @Override
    public final DownloadStats getStats() {
        return stats;
    }

    @Override
    public final void run() {
        // Stays false on every path that ends without a transfer or an abort, so the check at the
        // end sends DOWNLOAD_FAILED for a missing connection, unknown key, interrupt, I/O error or
        // failed directory creation.
        boolean done = false;
        try {

            {
                if (!service.getDeviceCache().isConnected()) {
                    throw new FlaggedException("Can't download file. Lanladex has no connection");
                }

                DownloadableTorrent downloadableTorrent = (DownloadableTorrent)service.getStorageBackend().lookup(stats.remoteKey);
                if (downloadableTorrent == null) {
                    throw new FlaggedException();
                }
                downloadableTorrent.awaitReady(10 * 1000);

                // Reset here because folder downloads pass the same stats object to each file in
                // turn.
                stats.workedBytes = 0;
                stats.fileName = downloadableTorrent.getFileName().getName();
                stats.fileSize = downloadableTorrent.getSize();

                stats.lastEvent = EventType.DOWNLOAD_STARTED;
                notifyEvent(EventType.DOWNLOAD_STARTED);

                // Checks the parent of parentDirectory: for a target /a/b/c.txt that is /a,
                // created together with any missing ancestors.
                if (parentDirectory.getParentFile().exists() || parentDirectory.getParentFile().mkdirs()) {
                    File downloadedTempFile = downloadableTorrent.getDownloader().download(parentDirectory, FileName.sanitize(fileName), verify, new FileDownloadCallback(service, stats));
                    done = true;

                    stats.lastEvent = EventType.DOWNLOAD_DONE;

                    // With overwrite set or a torrent type of 2, DONE is sent later by
                    // MediaScanNotifier; lastEvent already holds DONE, so the stats read as
                    // finished during the scan.
                    if (overwrite || 2 == downloadableTorrent.getType()) {
                        new MediaScanNotifier(service, stats, downloadedTempFile, listener);
                    } else {
                        notifyEvent(EventType.DOWNLOAD_DONE);
                    }
                } else {
                    stats.error = new IOException("Could not create parent directory " + parentDirectory.getParent());
                }
            }
        } catch (FlaggedException e) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            stats.error = e;
        } catch (IOException e) {
            stats.error = e;
            if (GlobalFlags.debuggable) {
                Log.w("lanladex.FileDownload", "", e);
            }
        }catch (AbortException e) {
            done = true; // abort is OK. Don't create error!
        }

        if (!done) {
            stats.lastEvent = EventType.DOWNLOAD_FAILED;
            notifyEvent(EventType.DOWNLOAD_FAILED);
        }
    }

    private void notifyEvent(EventType event) {
        if (listener != null) {
            listener.onFileEvent(event, stats);
        } else {
            service.getApp().getEventManager().post(event, stats);
        }
    }
}
