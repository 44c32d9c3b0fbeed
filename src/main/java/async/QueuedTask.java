/*
 * Pairs a runnable with an absolute deadline in Time.millis units for SerialExecutor;
 * remainingDelay clamps at zero, so a task 30 ms overdue reports 0, while toString shows the
 * signed difference.
 */
package async;

import sys.Time;

final class QueuedTask {
    final SerialExecutor executor;
    final Runnable task;
    final long deadline;
    

    public QueuedTask(SerialExecutor executor, Runnable task, long deadline) {
        this.executor = executor;
        this.task = task;
        this.deadline = deadline;
    }

    public final long remainingDelay() {
        return Math.max(0, deadline - Time.millis());
    }

    @Override
    public final String toString() {
        return  task.toString() + " execution planned in: " + ( deadline  - Time.millis());
    }
    
}
