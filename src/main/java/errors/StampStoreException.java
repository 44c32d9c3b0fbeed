package errors;

/**
 * A stamp could not be stored.
 */
public class StampStoreException extends Exception {

	public StampStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
