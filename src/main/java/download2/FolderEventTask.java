/*
 * Applies one file event to the folder on a pool thread, then reposts it to the event manager.
 */
package download2;

import app.event2.EventType;

final class FolderEventTask implements Runnable {
    final FolderDownload folderDownload;
    final EventType event;
    final DownloadStats stats;

    FolderEventTask(FolderDownload folderDownload, EventType event, DownloadStats stats) {
        this.folderDownload = folderDownload;
        this.event = event;
        this.stats = stats;
    }

    @Override
    public final void run() {
        switch (event) {

            // FAILED records the current item and falls through, so both outcomes count the file
            // and add its size to folderWorked.
            case DOWNLOAD_FAILED:
                folderDownload.folderStats.addFailedDownload(folderDownload.current);
            case DOWNLOAD_DONE:
                folderDownload.folderStats.filesDone++;
                folderDownload.folderStats.folderWorked += folderDownload.folderStats.fileSize;
                // With filesTotal 3, the third end makes filesDone 3, so downloadNext runs, finds
                // the list empty and clears the folder slot.
                if (folderDownload.folderStats.filesDone <= folderDownload.folderStats.filesTotal) {
                    folderDownload.downloadNext();
                }
                break;
        }
        folderDownload.service.getApp().getEventManager().post(event, stats);
    }
}
