package errors;

import app.access.KeyPair;

/**
 * An element could not be loaded.
 */
public class ElementLoadException extends ElementException {

	public ElementLoadException(KeyPair element, Throwable cause) {
		super(element, cause);
	}
}
