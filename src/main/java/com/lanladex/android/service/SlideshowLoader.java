/*
 * Starts queued ThumbnailLoaders in order on one worker thread, which the first enqueue creates.
 * The head loader starts only if the limits allow: a video only while no video is running, any
 * other loader only while fewer than three non-video loads run. Counters rise when a loader starts
 * and fall in onEvent when a SLIDESHOW_ELEMENT_READY event names that loader. Each enqueue or
 * completion bumps wakeups and notifies the worker.
 */
package com.lanladex.android.service;

import com.lanladex.android.view.ThumbnailLoader;

import app.event2.EventListener;
import app.event2.EventType;

import java.util.EnumSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class SlideshowLoader implements Runnable, EventListener {

	private final Queue<ThumbnailLoader> pending;
	private LanladexService service;
	private volatile boolean stopRequested;
	private final AtomicInteger loadCount;
	private final AtomicInteger visibleCount;
	private Thread thread;
	/**
	 * The worker reads this before checking the queue and waits only if it is unchanged, so a
	 * notify sent in between is not lost.
	 */
	private volatile int wakeups;

	public SlideshowLoader(final LanladexService app) {
		this.service = app;
		this.service.getApp().getEventManager().register(this, EnumSet.of(EventType.SLIDESHOW_ELEMENT_READY));
		this.pending = new ConcurrentLinkedQueue<ThumbnailLoader>();
		this.loadCount = new AtomicInteger(0);
		this.visibleCount = new AtomicInteger(0);
	}

	/**
	 * Queues a loader and wakes up the worker thread.
	 * 
	 * @param ai
	 *            the ThumbnailLoader to be enqueued
	 */
	public void enqueue(final ThumbnailLoader ai) {
		pending.add(ai);
		ensureThread();
	}

	private synchronized void ensureThread() {
		if (thread == null) {
			thread = new Thread(this, getClass().getSimpleName());
			thread.start();
		} else {
			wakeups++;
			notifyAll();
		}
	}

	public void run() {
		try {
			outer: for (;;) {
				final int seenWakeups = wakeups;
				ThumbnailLoader loader = pending.peek();
				boolean canStart = false;
				if (loader != null) {
					// only one video at a time, at most three other loads
					boolean videoSlotTaken = false;
					if (loader.isVideo()) {
						final int videoCount = visibleCount.get();
						loader.isPlayableVideo();
						videoSlotTaken = videoCount > 0;
					}
					// Examples: a non-video head starts with loadCount 2 and waits with 3; a video
					// head waits while visibleCount is 1 and ignores loadCount.
					canStart = !videoSlotTaken && (loader.isVideo() || loadCount.get() < 3);
				}
				if (!canStart) {
					synchronized (this) {
						if (wakeups == seenWakeups) {
							wait();
						}
					}
				} else {
					for (;;) {
						if (thread.isInterrupted()) {
							throw new InterruptedException();
						}
						final ThumbnailLoader nextLoader = pending.poll();
						if (nextLoader != null) {
                            if (loader.isVideo()) {
                                visibleCount.incrementAndGet();
                            } else {
                                loadCount.incrementAndGet();
                            }
							nextLoader.start(service.getApp().getEventManager());
							// Back to the outer loop, so the next head is checked against the
							// updated counters.
							continue outer;
						} else {
							if (stopRequested) {
								throw new InterruptedException();
							}
							waitForWork();
						}
					}
				}
			}
		} catch (InterruptedException e) {
			// reset interrupt flag
			Thread.currentThread().interrupt();
		} finally {
			stopRequested = true;
		}
	}

	private synchronized void waitForWork() throws InterruptedException {
		if (pending.peek() == null) {
			wait();
		}
	}

	@Override
	public void onEvent(EventType eventType, Object source) {
		// The event source must be the finished ThumbnailLoader. After the matching counter drops,
		// the worker is woken to retry a head that was held back.
		if (((ThumbnailLoader)source).isVideo()) {
			visibleCount.decrementAndGet();
		} else {
			loadCount.decrementAndGet();
		}
		synchronized (this) {
			wakeups++;
			notifyAll();
		}
	}
}
