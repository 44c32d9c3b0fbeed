/*
 * A monitor-guarded priority queue of DelayedTask ordered by start time, from which pool workers
 * take tasks once they are within 20 ms of starting. takeWithTimeout re-reads the head after each
 * wake-up from add, setRunning or its timed wait. It throws a shared TimeoutException when the
 * caller's nanosecond budget runs out with nothing ready.
 */
package pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.TimeoutException;
import sys.Time;

public class TaskQueue {

    /**
     * One preallocated instance is thrown for every timeout.
     */
    private final static TimeoutException timeoutException = new TimeoutException();
    private boolean running = true;
    private PriorityQueue<DelayedTask> tasks;

    public TaskQueue() {
        tasks = new PriorityQueue<DelayedTask>(10);
    }

    public synchronized final DelayedTask takeWithTimeout(long timeout) throws InterruptedException,
            TimeoutException {
	assert(timeout<=((1L<<62)-1));
        DelayedTask result = tasks.peek();
        long  timePoint = Time.nanoTime();
        long delta = 0;
        long timeEnd=timePoint+timeout;
        while (true) {
            if (result != null) {
                // do less than 20 ms remain?
                delta = result.remainingScaled(timePoint, running);
                if (delta <= 20000000L) {
                    // ready to run
                    break;
                }
            }
            // Readiness is checked first, so a ready head is returned even after the budget has
            // passed.
            if (timePoint > timeEnd) {
                throw timeoutException;
            }
            // With an empty queue the wait is bounded by the remaining timeout, at least 1 ms.
            if (result == null) {
                delta = timeEnd - timePoint;
            }
            // For a waiting head delta is its scaled remaining time, e.g. 300,000,000 ns waits 300
            // ms; the 1 ms floor avoids wait(0), which would block until notified.
            wait(Math.max(1L, delta / 1000000L));
            result = tasks.peek();
            timePoint = Time.nanoTime();
        }
        // The monitor is released only inside wait, and the head is re-read after it, so poll
        // removes the head just judged ready.
        result = tasks.poll();
        assert( result!=null );
        return result;
    }

    public synchronized final void setRunning(boolean running) {
        this.running = running;
        notifyAll();
    }

    public synchronized final void add(DelayedTask newTask) {
        tasks.add(newTask);
        // One new task needs one worker, so a single waiter is woken; setRunning wakes all, since
        // every waiter must rescale.
        notify();
    }

    @Override
    public String toString() {
        return "Queue of size " + tasks.size();
    }

    public synchronized final String describe() {
        StringBuilder ret = new StringBuilder();
        ret.append("Scheduled pool tasks:\n");
        // Sorts a copy by start time; only the first 300 are listed, but Total counts every task.
        List list = new ArrayList(tasks);
        Collections.sort(list);

        int i = 0;
        for (Iterator it = list.iterator(); it.hasNext(); ++i) {
            DelayedTask task = (DelayedTask) it.next();
            if (i < 300) {
                ret.append(task);
                ret.append('\n');
            } else if (i == 300) {
                ret.append("Skipped remaining tasks...\n");
            }
        }
        ret.append("Total: ").append(i).append('\n');
        return ret.toString();
    }
}
