package sys;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes queued items one at a time on a lazily started daemon thread.
 */
public abstract class QueueWorker<T> implements Runnable
{
    private static final Logger log = LoggerFactory.getLogger(QueueWorker.class);

    protected Thread thread = null;
    /**
     * Volatile so that submit, running on another thread, can see without locking whether the
     * worker is between tasks.
     */
    private volatile T current = null;
    /**
     * Captured at construction, so the worker thread joins the constructing thread's group rather
     * than the group of whoever first submits.
     */
    private ThreadGroup group = Thread.currentThread().getThreadGroup();
    private String name;
    private Queue<T> queue;
    private volatile boolean shuttingDown;

    public QueueWorker(String name)
    {
        this.name = name;
        queue = new ConcurrentLinkedQueue<>();
        shuttingDown = false;
    }

    /**
     * Introduces this task to the worker. The worker either starts up immediately, or it picks up
     * the work when a previous task completes. If shutdown was called, this task is ignored.
     *
     * @param task the task for the worker to work on
     */
    public final void submit(T task)
    {
        if (shuttingDown)
        {
            log.info("Not executing " + task + " because shutting down");
            return;
        }
        // The task is queued before current is checked. A worker that has just found the queue
        // empty either sees this task when awaitWork peeks, or is woken by notifyAll below.
        queue.offer(task);
        if (current == null)
        {
            // Holding the lock means only one thread is ever started. It also pairs notifyAll with
            // the peek-then-wait in awaitWork, so a wakeup cannot be lost.
            synchronized (this)
            {
                if (thread == null)
                {
                    // Initialize as a daemon thread
                    assert thread == null;
                    thread = new Thread(group, this, name);
                    thread.setContextClassLoader(QueueWorker.class.getClassLoader());
                    thread.setDaemon(true);
                    thread.start();
                }
                else
                {
                    notifyAll();
                }
            }
        }
    }

    /**
     * Asks the worker thread to shutdown. Queued tasks might be dropped or they might be processed.
     */
    public final synchronized void shutdown()
    {
        shuttingDown = true;
        if (thread != null)
            thread.interrupt();
    }

    /**
     * If there is no task, this causes this worker thread to block until someone calls
     * submit(T).
     */
    public synchronized void awaitWork() throws InterruptedException
    {
        // This check runs under the same lock that submit notifies with. A task offered before the
        // check is seen here, and one offered after it gets a notifyAll.
        if (queue.peek() == null)
            wait();
    }

    /**
     * see {@link java.lang.Runnable#run()}
     */
    @Override
    public final void run()
    {
        try
        {
            while (!thread.isInterrupted())
            {
                current = queue.poll();
                if (current == null)
                {
                    if (shuttingDown)
                        throw new InterruptedException();
                    awaitWork();
                }
                else
                {
                    process(current);
                }
            }
            throw new InterruptedException();
        }
        catch (final InterruptedException e)
        {
            // Restores the interrupt status that was cleared when the exception was thrown.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Set again so that after the thread ends, submit refuses new tasks instead of queuing
            // them with no worker to run them.
            shuttingDown = true;
            drainQueue();
        }
    }

    /**
     * Iterates over the tasks left in the queue without processing them.
     */
    private void drainQueue()
    {
        for( final T task : queue )
        {
        }
    }

    /**
     * Describes the worker by its name and the number of queued tasks.
     */
    @Override
    public String toString()
    {
        return name + ", " + queue.size() + " in queue";
    }

    /**
     * Called only on the worker thread, one task at a time. An exception thrown here ends the
     * worker, and later submissions are refused.
     */
    protected abstract void process(T current);

}
