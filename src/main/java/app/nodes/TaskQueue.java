package app.nodes;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues up outstanding tasks and runs a subtask when all are complete
 */
public class TaskQueue {

    /**
     * RUNNING lasts from the first acquire until no slot is held and the queue is empty; then
     * onIdle runs.
     */
    private static final Logger log = LoggerFactory.getLogger(TaskQueue.class);

    /** The onIdle callback */
    private final Runnable onIdle;
    /** Consumer that handles the elements */
    ElementConsumer consumer;
    /** The queue itself */
    final BlockingQueue<Object> queue;
    /** Worker thread that runs */
    private Thread worker;
    /** Current state of the queue */
    volatile QueueState state = QueueState.IDLE;
    /** The number of acquired slots that have not been released yet */
    int pendingCount = 0;

    /**
     * Create a queue that will run onIdle when idle
     *
     * @param onIdle - run whenever the queue becomes idle
     */
    public TaskQueue(Runnable onIdle) {
        this.onIdle = onIdle;

        consumer = null;

        queue = new LinkedBlockingQueue<Object>();
    }

    /**
     * Register interest on the queue. If the queue is idle it will start
     * running immediately.
     *
     * @return true if registering interest was successful
     */
    public final synchronized boolean acquire() {
        boolean success = true; // false if aborting

        // While aborting, no slot is taken, and the caller must not fetch or enqueue.
        if (state == QueueState.ABORTING) {
            success = false;
        } else {
            // The first acquire starts a new drain thread, so a consumer must already be set.
            if (pendingCount++ == 0) {
                assert state == QueueState.IDLE;
                assert consumer != null;
                state = QueueState.RUNNING;
                worker = new Thread(new QueueDrainTask(this), "Search Dequeuer");
                worker.start();
            } else {
                assert state != QueueState.IDLE;
            }
        }

        return success;
    }
    
    /**
     * Releases a slot taken by acquire
     */
    public final void release() {
        synchronized (this) {
            // Idle only when no slot is held and nothing is queued; otherwise waiters, including
            // the drain thread, recheck their conditions.
            if (--pendingCount == 0 && queue.size() == 0) {
                finish();
            } else {
                notifyAll();
            }
        }        
    }

    /**
     * Set the consumer of this queue. 
     */
    public final synchronized void setConsumer(ElementConsumer receiver) {
        // Only while idle, because the drain thread reads the consumer without locking.
        assert state == QueueState.IDLE;

        consumer = receiver;
    }

    /**
     * Stop running and go back to being idle
     */
    private synchronized void finish() {
        assert pendingCount == 0;

        log.debug("Task queue idle");

        state = QueueState.IDLE;
        // onIdle runs under this monitor before waiters are woken.
        onIdle.run();
        notifyAll();
    }

    public final synchronized void abort() {
        if (state == QueueState.RUNNING) {
            state = QueueState.ABORTING;

            int queueSize = queue.size();
            String message = "Aborting: Queue size: " + queueSize;
            log.debug(message);

            // remove orphans that have registered interest
            // but have not been handled yet
            pendingCount -= queueSize;

            queue.clear();

            // With nothing in flight the queue goes idle now; otherwise the last release calls
            // finish.
            if (pendingCount == 0) {
                finish();
            }
        }
    }

    /**
     * Returns true if this queue is stopped and idle
     */
    public final boolean isIdle() {
        // state is volatile, so these checks need no lock.
        return state == QueueState.IDLE;
    }

    public final boolean isAborting() {
        return state == QueueState.ABORTING;
    }

    /**
     * Block on this queue until it is idle
     */
    public final synchronized void awaitIdle() throws InterruptedException {
        // The loop rechecks after every wakeup, since notifyAll is also sent for other reasons.
        while (!isIdle()) {
            wait();            
        }
    }

    /**
     * Enqueue an object
     */
    public final synchronized void enqueue(Object object) {
        assert state != QueueState.IDLE;
        // While aborting, the object is dropped and the slot taken for it is released.
        if (state == QueueState.RUNNING) {
            queue.add(object);
            notifyAll();
        } else {
            release();
        }
    }
}
