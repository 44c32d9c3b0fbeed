/*
 * Keeps a FIFO list of QueuedTask entries and drains it by submitting itself to
 * TaskExecutor.instance. The running flag, guarded by this object's monitor, allows at most one
 * pending or active drain. Each drain runs tasks in insertion order while the head is due within
 * 100 ms, then clears running and resubmits itself for the new head's remaining delay. Entries are
 * appended, not sorted, so a head planned later holds back entries added after it that were
 * planned earlier.
 */
package async;

import diag.ThreadDumps;
import java.util.LinkedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;
import sys.Time;

/**
 * Runs queued tasks one after another on the shared task pool, each not before its planned time.
 */
public class SerialExecutor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SerialExecutor.class);

    /**
     * When the queue grows beyond this size, its contents are logged.
     */
    public static int maxQueueSize = 10_000;

    private final LinkedList<QueuedTask> queue;
    private final String name;
    private boolean running;
    private long nextReportTime;

    public SerialExecutor(String name) {
        this.name = name;
        this.queue = new LinkedList<QueuedTask>();
    }

    public synchronized final void execute(Runnable r) {
        executeDelayed(r, 0);
    }

    public synchronized final void executeDelayed(Runnable r, long delay) {
        // Warns at most once an hour; nextReportTime starts at 0, so the first enqueue with more
        // than 10000 entries logs at once.
        if (queue.size() > maxQueueSize && Time.millis() > nextReportTime) {
            nextReportTime = Time.millis() + 3600000L;
            log.warn("Unreasonable queue size (" + queue.size() + "). @HIGHPRIO Tasks:\n"
                    + describeQueue() + "Threads:\n" + ThreadDumps.dump());

        }
        queue.add(new QueuedTask(this, r, Time.millis() + delay));
        scheduleDrain();
    }

    private String describeQueue() {
        StringBuilder ret = new StringBuilder();
        // Lists up to the first 20 entries and adds the last 20 only above 40 entries, so the two
        // ranges never overlap; 30 entries yield only the first 20.
        int maxSize = Math.min(20, queue.size());
        ret.append("First ").append(maxSize).append(":\n");
        for (int i = 0; i < maxSize; i++) {
            ret.append(queue.get(i).toString());
            ret.append("\n");
        }
        if (queue.size() > 40) {
            ret.append("\nLast 20\n");
            for (int i = queue.size() - 20; i < queue.size(); i++) {
                ret.append(queue.get(i).toString());
                ret.append("\n");
            }
        }
        ret.append("\n");
        return ret.toString();
    }

    private void scheduleDrain() {
        // Both callers hold the monitor here; the submit delay is the head's remaining time, or 0
        // if it is overdue.
        if (running == false && queue.size() > 0) {
            running = true;
            QueuedTask task = queue.getFirst();
            long delay = task.remainingDelay();
            TaskExecutor.instance.submitAfter(delay, this);
        }
    }

    private QueuedTask pollReady() {
        QueuedTask t;
        synchronized (this) {
            t = queue.peek();
            // does less than 100ms until execution needed?
            if (t != null && t.remainingDelay() > 100) {
                // too early
                t = null;
            } else
                t = queue.poll();
        }
        return t;
    }

    @Override
    public void run() {
        try {
            QueuedTask t = pollReady();
            while (t != null) {
                // Tasks run outside the monitor, so they may enqueue more work on this executor.
                t.task.run();
                t = pollReady();
            }
        } finally {
            // Runs even when a task throws, so running is cleared and any remaining entries get a
            // new drain.
            synchronized (this) {
                running = false;
                scheduleDrain();
            }
        }
    }

    @Override
    public String toString() {
        return name + " executor " + queue.size();
    }
}
