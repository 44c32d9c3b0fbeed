package download2;

import app.event2.EventType;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds folder totals on top of the per-file fields, which hold the current file.
 */
public final class FolderDownloadStats extends DownloadStats {

    public int filesDone = 0;
    public int filesTotal = 0;
    public long folderWorked = 0;
    public long folderSize = 0;
    public List<FolderItem> failedDownloads = new ArrayList<FolderItem>();

    public final void addFailedDownload(FolderItem item) {
        failedDownloads.add(item);
    }

    @Override
    public final boolean isFinished() {
        // A filesTotal of 0 counts as finished at once. Otherwise only the last file's end or an
        // abort finishes the folder; one file's DONE or FAILED just moves it on.
        return filesDone == filesTotal || lastEvent == EventType.DOWNLOAD_ABORT;
    }

    @Override
    public final String toString() {
        return super.toString() + ", folderFilesDone=" + filesDone + ", folderFiles=" +
                filesTotal + ", folderWorked=" + folderWorked + ", folderSize=" + folderSize +
                ", failedDownloads.size=" + failedDownloads.size();
    }

}
