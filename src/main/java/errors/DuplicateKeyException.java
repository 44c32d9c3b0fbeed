package errors;


/**
 * The key to add is there already.
 */
public class DuplicateKeyException extends ElementException {

	public DuplicateKeyException(String message) {
		super(message);
	}
}
