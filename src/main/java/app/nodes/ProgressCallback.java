/*
 * Stamp callback registered by refresh: each stamp, or -1 on completion, is stored as the loader's
 * generation and a ProgressTask is submitted to request the root again.
 */
package app.nodes;

import app.stamp.StampCallback;

import pool.TaskExecutor;

/**
 * Reacts to changes in generations for an element
 */
final class ProgressCallback implements StampCallback {
    final NodeLoader owner;

    ProgressCallback(NodeLoader loader) {
        owner = loader;
    }

    @Override
    public final void onStamp(int generation) {
        synchronized (owner.queue) {
            owner.generation = generation;
        }
        TaskExecutor.instance.submit(new ProgressTask(this));
    }

    @Override
    public final void onComplete() {
        onStamp(-1);
    }
}
