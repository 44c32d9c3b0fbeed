/*
 * Feeds transfer progress into the shared stats and ties the running download to app-wide abort
 * and failure events. It registers for DOWNLOAD_ABORT and DOWNLOAD_FAILED when built and
 * unregisters on an error or on the first such event.
 */
package download2;

import app.fault.AbortException;
import app.event2.EventListener;
import app.event2.EventType;
import app.events.ProgressTracker;
import com.lanladex.android.service.LanladexService;
import java.util.EnumSet;
import sys.Time;

public final class FileDownloadCallback extends ProgressTracker implements EventListener {

    private long lastProgressTime;
    private final DownloadStats stats;
    private final LanladexService service;

    public FileDownloadCallback(LanladexService service, DownloadStats stats) {
        // Needs fileSize already set, which FileDownload does before building this callback.
        super(stats.fileSize);
        this.service = service;
        this.stats = stats;
        service.getApp().getEventManager().addListener(this, EnumSet.of(EventType.DOWNLOAD_ABORT, EventType.DOWNLOAD_FAILED));
    }

    @Override
    public final void onProgress(long workedBytes) {
        super.onProgress(workedBytes);
        stats.workedBytes += workedBytes;
        stats.lastEvent = EventType.DOWNLOAD_PROGRESS;
        // progress events are fired at most once per second
        if (lastProgressTime + 1000 < Time.millis()) {
            lastProgressTime = Time.millis();
            service.getApp().getEventManager().post(EventType.DOWNLOAD_PROGRESS, stats);
        }
    }

    @Override
    public final void onError(Throwable error) {
        super.onError(error);

        stats.error = error;

        service.getApp().getEventManager().unregister(this, EnumSet.of(EventType.DOWNLOAD_ABORT, EventType.DOWNLOAD_FAILED));
    }

    @Override
    public final void onEvent(EventType event, Object eventData) {
        // Storing ABORT or FAILED makes the stats finished, which lets clearFileDownload free the
        // slot when these stats belong to the manager's file download.
        stats.lastEvent = event;
        service.getDownloadController().clearFileDownload();
        switch (event) {
            case DOWNLOAD_ABORT: onError(new AbortException()); break;
        }

        service.getApp().getEventManager().unregister(this, EnumSet.of(EventType.DOWNLOAD_ABORT, EventType.DOWNLOAD_FAILED));
    }
}
