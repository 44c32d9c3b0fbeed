/*
 * Carries one listener and one newly added tracker from ProgressNotifier.addEntry, so that the
 * listener's onProgress call runs later as a task on the notifier's executor.
 */
package stream.transfer;

final class AddedNotification implements Runnable {
    final ProgressNotifier owner;
    private final ProgressListener listener;
    private final ProgressTracker entry;

    AddedNotification(ProgressNotifier paramProgressNotifier, ProgressListener paramProgressListener, ProgressTracker paramProgressTracker) {
        owner = paramProgressNotifier;
        listener = paramProgressListener;
        entry = paramProgressTracker;
    }

    @Override
    public final void run() {
        listener.onProgress(entry);
    }
}
