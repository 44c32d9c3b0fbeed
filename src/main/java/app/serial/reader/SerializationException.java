package app.serial.reader;

import logging.Logger;
import logging.LoggerFactory;

public class SerializationException extends Exception {

	private static final Logger LOG = LoggerFactory.getLogger(SerializationException.class);

	/**
	 * Logs a trace on construction, only when trace level is enabled.
	 */
	public SerializationException() {
		if (LOG.isTraceEnabled()) {
			LOG.trace();
		}
	}

}
