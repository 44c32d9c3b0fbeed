/*
 * Runs delayed tasks on a growable set of daemon workers sharing one TaskQueue, and is itself a
 * daemon thread that handles overdue tasks. Each scheduled DelayedTask enters both the TaskQueue,
 * where workers take it at its start time, and the OverdueQueue, ordered by end time. After each
 * one-second sleep, if the pool is below maxThreads, the handler waits for a task past its end
 * time that has not run and starts a new worker with it as the first job. DelayedTask.run executes
 * its runnable only once, so such a task still runs a single time.
 */
package pool;

import diag.ThreadDumps;
import flags.Flags;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.Time;

public class TaskExecutor extends Thread implements Executor {

    private static final Logger log = LoggerFactory.getLogger(TaskExecutor.class);

    /**
     * Maximum number of worker threads in the pool.
     */
    public final static int maxThreads = Flags.verbose ? 500 : 25;

    public static final TaskExecutor instance;

    private final String poolName;
    private int threadCounter;
    private long nextWarningTime;
    private final TaskQueue queue;
    private final HashSet<WorkerThread> workers;
    private final OverdueQueue overdueQueue;
    private boolean enabled;

    static {
        instance = new TaskExecutor("Pool");
        instance.start();
        // The initial worker's timeout, (1L<<62)-1 ns, is about 146 years, so it never idles out;
        // workers started later stop after 5 s idle.
        instance
                .startWorker(instance.poolName + " initial thread", null, (1L << 62) - 1);
    }

    public TaskExecutor(String name) {
        super(name + " overdue handler");
        this.poolName = name;
        threadCounter = 1;
        nextWarningTime = 1000;
        queue = new TaskQueue();
        workers = new HashSet<WorkerThread>();
        overdueQueue = new OverdueQueue();
        enabled = true;
        this.setDaemon(true);
    }

    private synchronized void startWorker(String threadName, DelayedTask firstTask,
            long timeout) {
        // Once interruptAll has interrupted this handler thread, no new workers start.
        if (!isInterrupted()) {
            WorkerThread w = new PoolWorker(this, threadName, queue, firstTask, timeout);
            workers.add(w);
            w.start();
        }
    }

    public final synchronized void removeWorker(WorkerThread w) {
        workers.remove(w);
    }

    /**
     * While disabled, both queues stretch remaining times by 50; they are woken so they recompute
     * their waits.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            // Wake up the waiting threads after change of enabled
            // state.
            this.enabled = enabled;
            queue.setRunning(enabled);
            overdueQueue.setRunning(enabled);
        }
    }

    @Override
    public void execute(Runnable r) {
        submitAfter(0, r);
    }

    public final DelayedTask submit(Runnable r) {
        return submitAfter(0, r);
    }

    public final DelayedTask submitAfter(long delay, Runnable r) {
        // Allowance before a task counts as overdue: 5000 ms when immediate, otherwise twice the
        // delay capped at 30 minutes, so delay 1000 ends 3000 ms from now and a 20-minute delay
        // gets 30 minutes, not 40.
        return schedule(delay, delay == 0 ? 5000 : (int) Math.min(30 * 60000L, 2 * delay), r);
    }

    public final DelayedTask schedule(long delay, int timeout, Runnable r) {
        DelayedTask task = new DelayedTask(delay, timeout, r);
        queue.add(task);
        overdueQueue.add(task);
        return task;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(1000);
                int nrWorkers = workers.size();

                if (nrWorkers < maxThreads) {
                    String[] out = new String[1];

                    DelayedTask task = overdueQueue.take(out);
                    log.info("Creating new executor thread, first task in queue: " + out[0]);
                    startWorker(poolName + "-" + (threadCounter++), task, 5000000000L);
                    nrWorkers++;

                    // Warns at most once an hour, when this creation brings the pool to
                    // maxThreads.
                    if ((nrWorkers == maxThreads) && (Time.millis() > nextWarningTime)) {
                        nextWarningTime = Time.millis() + 3600000L;
                        log.warn("Unreasonable number of pool threads. @HIGHPRIO Tasks:\n"
                                + overdueQueue.summarize() + "Threads:\n"
                                + ThreadDumps.dump());
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }

    public final String describeScheduled() {
        return queue.describe();
    }

    public final synchronized void interruptAll() {
        interrupt();
        Iterator i = workers.iterator();
        while (i.hasNext()) {
            WorkerThread w = (WorkerThread) i.next();
            w.interrupt();
        }
    }

    @Override
    public String toString() {
        return "TaskExecutor with " + workers.size() + " threads and " + queue + ", "
                + overdueQueue;
    }

    /**
     * Runs after 30 s with a 60 s allowance before it counts as overdue.
     */
    public static DelayedTask submitOverdue(Runnable r) {
        return instance.submitAfter(30 * 1000, r);
    }

    public static DelayedTask submitImmediate(Runnable r) {
        return instance.submitAfter(0, r);
    }

    /**
     * Static initializers run in textual order, so this copy is taken after the static block has
     * set instance.
     */
    public static final TaskExecutor INSTANCE = instance;

    public final void post(Runnable r) {
        execute(r);
    }
}
