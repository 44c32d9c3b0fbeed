package errors;

import app.access.KeyPair;

/**
 * The element is locked by another change.
 */
public class ElementLockedException extends ElementException {

	public ElementLockedException(KeyPair element) {
		super(element);
	}
}
