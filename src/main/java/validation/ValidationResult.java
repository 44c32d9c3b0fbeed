package validation;

import app.access.MessageSeverity;

/**
 * Result of a user input validation.
 */
public final class ValidationResult {
	private final MessageSeverity status;
	private final String message;
	private final ValidationDetails details;

	/**
	 * The message defaults to an empty string, so getMessage never returns null from this
	 * constructor.
	 */
	public ValidationResult(MessageSeverity status) {
		this(status, "");
	}

	/**
	 * @param message
	 *            for an invalid result this is an explanatory text.
	 */
	public ValidationResult(MessageSeverity status, String message) {
		this(status, message, null);
	}

	private ValidationResult(MessageSeverity status, String message, ValidationDetails details) {
		this.status = status;
		this.message = message;
		this.details = null;
	}

	public MessageSeverity getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}


}
