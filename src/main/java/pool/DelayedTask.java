/*
 * Wraps a runnable with a nanosecond start time, when it may run, and an end time, which is start
 * plus an extra allowance. TaskQueue orders by start time through compareTo, and OverdueQueue
 * orders by end time. run hands the runnable out once, clearing it under the lock, so when the
 * same object is reached from both queues only the first run executes it.
 */
package pool;

import app.codec2.Formats;
import sys.Time;

public class DelayedTask implements Comparable, Runnable {

	private long startTime;
	private long endTime;
    private Runnable task;

    @Override
    public int compareTo(Object o) {
        DelayedTask other=(DelayedTask)o;
        return startTime==other.startTime?0:(startTime>other.startTime?1:-1);
    }

    public DelayedTask(long delay,long extraTime,Runnable task) {
    	 // delay and extraTime are milliseconds: delay 2000 with extraTime 4000 gives start
    	 // now+2e9 ns and end now+6e9 ns.
    	 startTime=Time.nanoTime()+delay*1000000L;
    	 endTime = startTime + extraTime * 1000000L;
         this.task=task;
         assert(task!=null);
    }

    public final long remainingScaled(long currentTime, boolean enabled) {
        long result = startTime - currentTime;

        // While the pool is disabled the wait is stretched fiftyfold, so a task 1 ms away reads as
        // 50 ms, above the 20 ms ready threshold.
        if (!enabled) {
            result *= 50;
        }
        return result;
    }

    public final long getEndTime() {
        return endTime;
    }

    @Override
    public final void run() {
        Runnable r;

        synchronized (this) {
            // remove and later run current task, if any
            r = task;
            task = null;
        }
        if (r != null)
            r.run();

    }

    /**
     * Cuts at the first '@', such as the identity hash of a default toString, so tasks of one kind
     * share a description; returns null once run.
     */
    public final String describe() {

        Runnable r;

        synchronized( this ) {
            r = task;
        }

        if (r != null) {
            String res = Formats.firstLine(r.toString());
            int i = res.indexOf('@');
            if (i != -1) {
                res = res.substring(0, i);
            }
            return res;
        } else {
            return null;
        }
    }

    public final long remaining(boolean enabled) {
        // 1,000,000 ns is below OverdueQueue's 20 ms threshold, so entries that already ran are
        // polled and dropped promptly.
        if (task == null) {
            // reduce task priority for finished tasks
            return 1000000L;
        }
        long result = endTime - Time.nanoTime();
        if (!enabled) {
            result *= 50;
        }
        return result;
    }

    @Override
    public String toString() {
        return "In " + Formats.formatNanos(remainingScaled(Time.nanoTime(), true)) + ": " + describe();
    }
}
