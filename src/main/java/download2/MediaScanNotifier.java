/*
 * Holds back a download's DONE event until Android's media scanner has scanned the file. Building
 * it connects to the scanner, the connected callback starts the scan, and the completion callback
 * disconnects and delivers DONE to the listener, or to the event manager when there is none.
 */
package download2;

import android.media.MediaScannerConnection;
import android.net.Uri;
import app.event2.EventType;
import com.lanladex.android.service.LanladexService;
import java.io.File;

public final class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

    private final File file;
    private final DownloadStats stats;
    private final LanladexService service;
    private final DownloadCompletionListener listener;
    private final MediaScannerConnection mediaScannerConnection;

    public MediaScanNotifier(LanladexService service, DownloadStats stats, File file, DownloadCompletionListener listener) {
        this.service = service;
        this.stats = stats;
        this.file = file;
        this.listener = listener;
        // The service serves as the Context for the scanner connection.
        mediaScannerConnection = new MediaScannerConnection(service, this);
        mediaScannerConnection.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        mediaScannerConnection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public final void onScanCompleted(String s, Uri uri) {
        mediaScannerConnection.disconnect();

        EventType event = EventType.DOWNLOAD_DONE;
        if (listener != null) {
            listener.onFileEvent(event, stats);
        } else {
            service.getApp().getEventManager().post(event, stats);
        }
    }
}
