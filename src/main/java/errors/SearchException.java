package errors;

/**
 * A search query could not be parsed or run.
 */
public class SearchException extends Exception {

	public SearchException(Throwable cause) {
		super(cause);
	}
}
