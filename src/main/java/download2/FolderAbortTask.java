/*
 * Handles a folder abort on a pool thread: for FOLDER_DOWNLOAD_ABORT it empties the controller's
 * folder slot and stops the folder listening for further aborts, while other events are ignored.
 */
package download2;

import app.event2.EventType;
import java.util.EnumSet;

final class FolderAbortTask implements Runnable {
    final FolderDownload folderDownload;
    final EventType event;

    FolderAbortTask(FolderDownload folderDownload, EventType event) {
        this.folderDownload = folderDownload;
        this.event = event;
    }

    @Override
    public final void run() {
        switch (event) {
            case FOLDER_DOWNLOAD_ABORT:
                folderDownload.service.getDownloadController().clearFolderDownload();
                folderDownload.service.getApp().getEventManager().unregister(folderDownload, EnumSet.of(EventType.FOLDER_DOWNLOAD_ABORT));
                break;
        }
    }
}
