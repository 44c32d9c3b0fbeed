/*
 * Error handler that throttles error-level logging for missing data files and database corruption,
 * and logs every other exception at error level. The counter is static, so all instances and both
 * throttled cases share one sequence.
 */
package cache;

import app.filecache.MissingDataFileException;
import app.solrira.DefaultErrorHandler;
import app.solrira.ProcessingException;
import app.solrira.SolriraException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorruptionLogger extends DefaultErrorHandler {

	private static int logCounter;
	private Logger log;

	public CorruptionLogger() {
		this(LoggerFactory.getLogger(CorruptionLogger.class));
	}

	public CorruptionLogger(Logger log) {
		this.log = log;
	}

	@Override
	protected final void logError(SolriraException e) {
		if (e instanceof MissingDataFileException) {
			log.debug("Data file abandoned", e);
			// Counter values 0, 100, 200 and so on log at error, so one in every hundred throttled
			// reports reaches error level; every report still goes to debug.
			if (logCounter++ % 100 == 0)
				log.error("Data file abandoned", e);
		}
		else if (e instanceof ProcessingException) {
			log.debug("Database corrupted", e);
			if (logCounter++ % 100 == 0)
				log.error("Database corrupted", e);
		}
		else
			log.error("", e);
	}
}
