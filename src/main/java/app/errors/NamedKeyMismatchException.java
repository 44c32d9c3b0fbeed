package app.errors;

/**
 * The name given for a child is not the one it is stored under.
 */
public class NamedKeyMismatchException extends NamedKeyUpdateException {

	public NamedKeyMismatchException(String message) {
		super(message);
	}
}
