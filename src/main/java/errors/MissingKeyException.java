package errors;


/**
 * The key asked for is not there.
 */
public class MissingKeyException extends ElementException {

	public MissingKeyException(String message) {
		super(message);
	}
}
