/*
 * Task that ProgressNotifier.removeEntry queues on its executor, one per listener, holding the
 * owning notifier, that listener and the tracker being removed.
 */
package stream.transfer;

final class RemovedNotification implements Runnable {
    final ProgressNotifier owner;
    private final ProgressListener listener;
    private final ProgressTracker entry;

    RemovedNotification(ProgressNotifier paramProgressNotifier, ProgressListener paramProgressListener, ProgressTracker paramProgressTracker) {
        owner = paramProgressNotifier;
        listener = paramProgressListener;
        entry = paramProgressTracker;
    }

    @Override
    public final void run() {
        ProgressListener localInsertionListener = listener;
        ProgressTracker localProgressTracker = entry;
    }
}
