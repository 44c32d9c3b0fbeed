/*
 * Priority work queue served by two daemon worker threads, started by the first startOrNotify.
 * Both run the same loop: take the least item and process it, or wait on this object's monitor
 * when the queue is empty. onIdle runs, with the monitor held, when one thread starts waiting
 * while the other already waits. After shutdown, new items are dropped and both threads are
 * interrupted.
 */
package app.blob;

import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.QueueWorker;

public abstract class WorkQueue<T> implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(QueueWorker.class);
	private final ThreadGroup threadGroup;
	private final String name;
	protected Queue<T> queue;
	protected UploadThread primaryThread;
	protected UploadThread secondaryThread;
	private volatile int waitingThreads;
	private volatile boolean shutdown;
	private final AtomicBoolean idleSignal;

	public WorkQueue(String name) {
		this.threadGroup = Thread.currentThread().getThreadGroup();
		this.name = name;
		// Ordered by the items' compareTo, so with PieceRequest the lowest priority value is
		// polled first.
		this.queue = new PriorityQueue();
		this.waitingThreads = 0;
		this.shutdown = false;
		this.idleSignal = new AtomicBoolean();
	}

	private UploadThread startThread(String threadName) {
		UploadThread thread = new UploadThread(this.threadGroup, this, threadName);
		thread.setContextClassLoader(QueueWorker.class.getClassLoader());
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public final synchronized void enqueue(T item) {
		if (this.shutdown) {
			WorkQueue.LOG.info(new StringBuilder("Not executing ").append(item).append(" because shutting down").toString());
		} else {
			this.queue.offer(item);
			this.startOrNotify();
		}
	}

	public final synchronized void shutdown() {
		this.shutdown = true;
		if (this.primaryThread != null) {
			this.primaryThread.interrupt();
			this.secondaryThread.interrupt();
		}
	}

	public final synchronized boolean isShutdown() {
		return this.shutdown;
	}

	public final synchronized boolean isStarted() {
		return this.primaryThread != null;
	}

	/**
	 * The first call starts both threads; later calls wake a single waiting thread.
	 */
	protected final synchronized void startOrNotify() {
		if (this.primaryThread == null) {
			this.primaryThread = this.startThread(new StringBuilder().append(this.name).append(" 1").toString());
			this.secondaryThread = this.startThread(new StringBuilder().append(this.name).append(" 2").toString());
		} else {
			this.notify();
		}
	}

	private synchronized T poll() {
		return this.queue.poll();
	}

	/**
	 * The empty check and the wait run under the same monitor that enqueue holds, so an item
	 * offered in between cannot be missed.
	 */
	private synchronized void waitForWork() throws InterruptedException {
		if (this.queue.peek() == null) {
			++this.waitingThreads;
			try {
				// once both worker threads are waiting, the queue is idle
				if (this.waitingThreads == 2) {
					assert this.queue.isEmpty() : this.queue;
					this.onIdle();
					assert this.queue.isEmpty() : this.queue;
				}
				this.wait();
			}
			finally {
				--this.waitingThreads;
				// Any wake-up, including an interrupt, marks the queue as no longer idle.
				this.idleSignal.set(false);
			}
		}
	}

	protected void onIdle() {
		assert this.queue.isEmpty() : this.queue;
		assert !this.primaryThread.isBusy();
		assert !this.secondaryThread.isBusy();
		synchronized (this.idleSignal) {
			this.idleSignal.set(true);
			this.idleSignal.notifyAll();
		}
	}

	@Override
	public final void run() {
		try {
			while (!Thread.interrupted()) {
				final T next;
				if ((next = this.poll()) != null) {
					this.process(next);
					continue;
				}
				this.waitForWork();
			}
			// Thread.interrupted cleared the flag, so the exit goes through the catch to set it
			// again; shutdown is then set, so later enqueue calls are dropped.
			throw new InterruptedException();
		}
		catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
		finally {
			this.shutdown = true;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append(this.name).append(", ").append(this.queue.size()).append(" waiting in queue").toString();
	}

	protected abstract void process(final T item) throws InterruptedException;
}
