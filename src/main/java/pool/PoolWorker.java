/*
 * Removes itself from the owning TaskExecutor's worker set whenever its run loop ends, normally or
 * by exception, freeing a slot under maxThreads.
 */
package pool;

final class PoolWorker extends WorkerThread {

    final TaskExecutor pool;

    PoolWorker(TaskExecutor pool, String threadName, TaskQueue queue, DelayedTask firstTask,
            long timeout) {
        super(threadName, queue, firstTask, timeout);
        this.pool = pool;
    }

    @Override
    public final void run() {
        try {
            super.run();
        } finally {
            pool.removeWorker(this);
        }
    }
}
