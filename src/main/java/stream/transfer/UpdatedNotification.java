package stream.transfer;

/**
 * Queued by notifyUpdate, once per listener, each time a tracker's whole percent changes.
 */
final class UpdatedNotification implements Runnable {
    final ProgressNotifier owner;
    private final ProgressListener listener;
    private final ProgressTracker entry;

    UpdatedNotification(ProgressNotifier paramProgressNotifier, ProgressListener paramProgressListener, ProgressTracker paramProgressTracker) {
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
