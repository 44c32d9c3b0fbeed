package app.errors;

import errors.ElementException;

/**
 * An element is not in the state an operation needs, as when a folder is locked while its children are taken along.
 */
public class ElementStateException extends ElementException {

	public ElementStateException(String message) {
		super(message);
	}
}
