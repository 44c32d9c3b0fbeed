/*
 * IOException subtype signalling an unreadable record file; it can carry a message or a cause set
 * through initCause.
 */
package storage2;

import java.io.IOException;

public final class CorruptFileException extends IOException {

	public CorruptFileException() {
		super();
	}

	public CorruptFileException(Throwable cause) {
		this.initCause(cause);
	}

	public CorruptFileException(String message) {
		super(message);
	}

}
