package app.nodes;

/**
 * Task that reports progress when a load task has finished
 */
final class LoadFinishTask implements Runnable {

    final NodeLoader owner;

    LoadFinishTask(NodeLoader loader) {
        owner = loader;
    }

    @Override
    public final void run() {
        // Runs inside TaskQueue.finish, while the queue's monitor is held.
        owner.reportProgress();
    }
}
