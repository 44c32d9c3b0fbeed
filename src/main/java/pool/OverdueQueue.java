/*
 * Holds the same DelayedTask objects as TaskQueue, ordered by end time, so the pool's handler
 * thread can block until some task has passed its end time without having run. take drops entries
 * that already ran, whose describe returns null. It returns the first pending one within 20 ms of
 * its end and writes that task's description into out[0].
 */
package pool;

import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import counters.Histogram;

public final class OverdueQueue {

    private boolean running = true;
    private PriorityQueue<DelayedTask> queue = new PriorityQueue(10, new DeadlineComparator());

    /**
     * out needs at least one slot; delta is in nanoseconds.
     */
    public synchronized final DelayedTask take(String[] out) throws InterruptedException {
        while (true) {
            // peek queue to retrieve time for next action
            DelayedTask task = queue.peek();
            long delta = 0;

            while (true) {
                if (task != null) {
                    // if not executing
                    delta = task.remaining(running);

                    if (delta <= 20000000L) {
                        task = queue.poll();
                        String desc = task.describe();
                        if (desc != null) {
                            out[0] = desc;
                            return task;
                        }
                        // task completed, don't count, start over with the next one
                        break;
                    }
                }
                // On a first pass with an empty queue delta is 0, and wait(0) blocks until add or
                // setRunning notifies; a head 25,000,000 ns from due waits 25 ms.
                wait(delta / 1000000L);
                task = queue.peek();
            }
        }
    }

    public synchronized final void setRunning(boolean enabled) {
        running = enabled;
        notifyAll();
    }

    public synchronized final void add(DelayedTask task) {
        queue.add(task);
        notifyAll();
    }

    /**
     * StringCollector keys descriptions by negated count in the TreeMap, so the most frequent come
     * first and the sign is undone when printing; descriptions with equal counts share a key and
     * only one is kept.
     */
    public synchronized final String summarize() {
        Histogram h = new Histogram();
        for (DelayedTask task : queue) {
            String desc = task.describe();
            if (desc != null)
                h.add(desc, 1, 1);
        }
        final TreeMap sorted = new TreeMap();
        h.accept(new StringCollector(this, sorted));
        String ret = "";
        for (Iterator i = sorted.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            ret = ret + e.getValue() + ": " + (-(((Integer) e.getKey()).intValue()))
                    + "\n";
        }
        return ret;
    }

    @Override
    public final String toString() {
        return "Overduequeue of size " + queue.size();
    }
}
