package app.errors;

import errors.ElementException;

/**
 * A child could not be stored under its name in a journal.
 */
public class NamedKeyException extends ElementException {

	public NamedKeyException(String message) {
		super(message);
	}
}
