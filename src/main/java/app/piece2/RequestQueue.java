/*
 * Holds queued block downloads in one list per priority and hands them out while counting how many
 * are outstanding. pollReady serves the priorities from highest to lowest, and stealFromQueues
 * takes work beyond the normal caps. Each download handed out raises the count, and only release
 * lowers it. HINT entries are pushed to the front of their list, so the oldest HINT entries sit at
 * the back.
 */
package app.piece2;

import java.util.ArrayList;
import java.util.LinkedList;

public class RequestQueue {
	private final ArrayList<LinkedList<QueuedDownload>> queues;
	private int outstanding = 0;
	private static final Priority hintPriority = Priority.HINT;

	public RequestQueue() {
		super();
		queues = new ArrayList<>(Priority.values().length);
		for (int i = 0; i < Priority.values().length; i++) {
			queues.add(new LinkedList<QueuedDownload>());
		}
	}

	public final QueuedDownload pollReady(final long now) throws PeerException {
		for (final Priority priority : Priority.values()) {
			// A priority is served only while the outstanding count is below its weight. With 6
			// outstanding, ASAP (12) and USER (8) may still yield work, but BACKGROUND (5) and
			// HINT (3) may not.
			while (outstanding < priority.getWeight()) {
				final QueuedDownload download = queues.get(priority.ordinal()).poll();

				if (download == null) {
					break;
				}
				// Entries that are no longer queueable are dropped as they are polled. The owning
				// download's deadline check may throw PeerException after its entry has already
				// been removed.
				if (download.request.isQueueable()) {
					download.request.getPeer().checkDeadline(now);
					markDispatched(download);
					return download;
				}
			}
		}
		return null;
	}

	private void markDispatched(final QueuedDownload requestInfo) {
		outstanding++;
		requestInfo.request.cancel();
	}

	public final void enqueue(final QueuedDownload request) {
		final Priority priority = request.request.getPriority();
		final LinkedList<QueuedDownload> fetches = queues.get(priority.ordinal());

		if (priority == hintPriority) {
			fetches.addFirst(request);
		}
		else {
			fetches.addLast(request);
		}
		request.request.clearRequeue();
	}

	public final QueuedDownload stealFromQueues(final int outstanding, final long now) {
		final LinkedList<QueuedDownload> hints = queues.get(hintPriority.ordinal());

		if (!hints.isEmpty()) {
			do {
				final QueuedDownload last = hints.getLast();
				// The back HINT entry is taken only if its download started more than 15 minutes
				// ago. Entries removed here that are not queueable are discarded.
				if (last.request.getPeer().elapsedSince(now) <= 15 * 60_000) {
					break;
				}

				final QueuedDownload removed = hints.removeLast();
				assert last == removed;
				if (last.request.isQueueable()) {
					markDispatched(last);
					return last;
				}
			} while (!hints.isEmpty());
		}

		// the allowance carries over from one queue to the next
		int toSteal = outstanding;
		for (final LinkedList<QueuedDownload> queue : queues) {
			// Example: with outstanding 3 and queue sizes 1, 0, 4, 0, toSteal goes 2, 2, -2, so
			// BACKGROUND gives up entries until one is queueable or the deficit is paid back.
			toSteal -= queue.size();
			while (toSteal < 0) {

				final QueuedDownload last;
				if (hints == queue) {
					// HINT entries are taken from the back, other lists from the front.
					last = queue.removeLast();
				}
				else {
					last = queue.removeFirst();
				}

				if (last.request.isQueueable()) {
					markDispatched(last);
					return last;
				}
				toSteal++;
			}
		}
		return null;
	}

	public final void release() {
		outstanding--;
		assert outstanding >= 0;
	}

	public final void checkIdle() {
		assert outstanding > 0 || queues.stream().allMatch(LinkedList::isEmpty);
	}
}
