package app.reports;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.message.AbstractMessage;

/**
 * Collects usage report messages into batches. The tree holds no sender for them (the report
 * server is not part of this program), so a flushed batch is logged and dropped. At most
 * MAX_PENDING messages wait; beyond that the oldest go first.
 */
public final class ReportBatcher {

	private static final Logger log = LoggerFactory.getLogger(ReportBatcher.class);

	static final int MAX_PENDING = 100;

	private static final List<AbstractMessage> pending = new ArrayList<AbstractMessage>();

	private ReportBatcher() {
	}

	public static void submit(AbstractMessage message) {
		synchronized (pending) {
			if (pending.size() >= MAX_PENDING) {
				pending.remove(0);
			}
			pending.add(message);
		}
	}

	/** Adds the message and ends the current batch. */
	public static void scheduleFlush(AbstractMessage message) {
		List<AbstractMessage> batch;
		synchronized (pending) {
			submit(message);
			batch = new ArrayList<AbstractMessage>(pending);
			pending.clear();
		}
		log.debug("Report batch of {}: {}", batch.size(), batch);
	}
}
