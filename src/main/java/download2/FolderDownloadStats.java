package download2;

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
        // A filesTotal of 0 counts as finished at once. Any file's terminal lastEvent also counts,
        // so one file's DONE makes this true.
        return filesDone == filesTotal || super.isFinished();
    }

    @Override
    public final String toString() {
        return super.toString() + ", folderFilesDone=" + filesDone + ", folderFiles=" +
                filesTotal + ", folderWorked=" + folderWorked + ", folderSize=" + folderSize +
                ", failedDownloads.size=" + failedDownloads.size();
    }

}
