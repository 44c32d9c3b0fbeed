package app.codec2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the steps of one transfer to the debug log, each with the time since the trace began.
 */
public final class TransferTrace {
	private static final Logger log = LoggerFactory.getLogger(TransferTrace.class);

	private final long start = System.nanoTime();

	public void log(String message) {
		if (log.isDebugEnabled()) {
			log.debug((System.nanoTime() - start) / 1000000 + " ms: " + message);
		}
	}
}
