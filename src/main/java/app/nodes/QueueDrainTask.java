package app.nodes;

/**
 * A long running thread that handles dequeuing items from the task queue
 */
final class QueueDrainTask implements Runnable {
    final TaskQueue owner;

    QueueDrainTask(TaskQueue searchWorker) {
        owner = searchWorker;
    }

    @Override
    public final void run() {
        // take items under the queue's monitor and wait on it
        // while nothing can be taken

        try {
            while (true) {
                Object waitObject = null;
                synchronized (owner) {
                    // keep the number of items being handled below 500
                    if (owner.state != QueueState.ABORTING
                            && owner.pendingCount - owner.queue.size() < 500) {
                        waitObject = owner.queue.poll();
                    }

                    if (waitObject == null
                            && owner.state == QueueState.RUNNING) {
                        owner.wait();
                    }
                }

                if (waitObject != null) {
                    // The consumer runs outside the lock, so it can acquire and release slots.
                    owner.consumer.accept(waitObject);
                }

                // Ends once idle or aborting; a later first acquire starts a new thread.
                if (owner.state != QueueState.RUNNING) {
                    break;
                }
            }
        } catch (InterruptedException iex) {
            // Restores the interrupt flag and ends the thread.
            Thread.currentThread().interrupt();
        }
    }
}
