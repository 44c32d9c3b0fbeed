/*
 * A daemon thread that runs an optional first task, then keeps taking and running tasks from a
 * shared TaskQueue. It ends quietly when none becomes ready within timeout nanoseconds or when
 * interrupted while waiting.
 */
package pool;

import java.util.concurrent.TimeoutException;

public class WorkerThread extends Thread {

    private TaskQueue queue;
    private long timeout;
    private DelayedTask firstTask;

    public WorkerThread(String name, TaskQueue queue, DelayedTask firstTask, long timeout) {
        super(name);
        setDaemon(true);
        this.queue = queue;
        this.timeout = timeout;
        this.firstTask = firstTask;
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void run() {
        try {
            if (firstTask != null) {
                firstTask.run();
            }
            while (true) {
                queue.takeWithTimeout(timeout).run();
            }
        } catch (TimeoutException e) {
        } catch (InterruptedException e) {
        }
    }
}
