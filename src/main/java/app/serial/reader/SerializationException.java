/*
 * Checked serialization failure that logs its own stack trace at trace level when constructed, if
 * trace logging is enabled.
 */
package app.serial.reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializationException extends Exception {

	private static final Logger LOG = LoggerFactory.getLogger(SerializationException.class);

	public SerializationException() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Serialization failed", this);
		}
	}

}
