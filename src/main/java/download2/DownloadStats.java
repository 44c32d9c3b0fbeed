/*
 * Mutable progress record for one download, written by the download task and its progress callback
 * and sent with each event; folder downloads reuse one instance for every file.
 */
package download2;

import app.event2.EventType;
import torrent.ItemKey;

public class DownloadStats {

    public String fileName;
    public long fileSize;
    public long workedBytes;

    public EventType lastEvent;
    public Throwable error;

    public ItemKey remoteKey;

    public DownloadStats() {
        this(null, null);
    }

    public DownloadStats(ItemKey remoteNode, String remoteName) {
        remoteKey = remoteNode;
        fileName = remoteName;
        fileSize = 0;
        workedBytes = 0;
        lastEvent = EventType.DOWNLOAD_STARTED;
        error = null;
    }

    @Override
    public String toString() {
        return "currentFileName=" + fileName + ", currentFileSiz=" + fileSize
                + ", currentFileWorked=" + workedBytes + ", lastEvent=" + lastEvent + ", exception=" + error;
    }

    /**
     * A fresh record starts at DOWNLOAD_STARTED, so it reads as unfinished until one of these
     * three end events is stored.
     */
    public boolean isFinished() {
        return lastEvent == EventType.DOWNLOAD_ABORT || lastEvent == EventType.DOWNLOAD_DONE || lastEvent == EventType.DOWNLOAD_FAILED;
    }
}
