/*
 * Keeps one slot for a single file download and one for a folder download, with calls to start,
 * read and clear each; DownloadManager implements it.
 */
package download2;

import java.io.File;
import java.util.List;
import torrent.ItemKey;

public interface DownloadController {
    FolderDownload startFolderDownload(List<FolderItem> items, FolderDownloadStats stats, boolean moveToDownloads);
    Download startFileDownload(ItemKey remoteKey, File localParentDirectory, boolean moveToDownloads, boolean saveResult);
    void clearFileDownload();
    Download getFileDownload();
    FolderDownload getFolderDownload();
    void clearFolderDownload();
}
