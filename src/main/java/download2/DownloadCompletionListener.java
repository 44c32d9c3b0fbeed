/*
 * Callback that takes a file download's events in place of the app-wide event manager.
 */
package download2;

import app.event2.EventType;

public interface DownloadCompletionListener {
    void onFileEvent(EventType event, DownloadStats stats);
}
