/*
 * Holds two concurrent queues, one of pending meta requests and one of runnables; submit appends
 * to the runnable queue without running anything.
 */
package app.queue;

import app.meta.impl.MetaRequest;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class WorkQueues {
    final Queue<MetaRequest> pendingResults;
    final Queue<Runnable> runnables;
    WorkQueues() {
        this.pendingResults = new ConcurrentLinkedQueue<MetaRequest>();
        this.runnables = new ConcurrentLinkedQueue<Runnable>();
    }
    public final void submit(Runnable task) {
        runnables.offer(task);
    }
}
