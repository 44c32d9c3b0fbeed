/*
 * A runnable download task that exposes the stats it updates while running.
 */
package download2;

public interface Download extends Runnable {
    DownloadStats getStats();
}
