package app.errors;

import errors.ElementException;

/**
 * A group element found no role through which its user may act.
 */
public class ResolveException extends ElementException {

	public ResolveException(String message) {
		super(message);
	}
}
