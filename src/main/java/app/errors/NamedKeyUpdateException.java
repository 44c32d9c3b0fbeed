package app.errors;

/**
 * The named entry of a child could not be updated.
 */
public class NamedKeyUpdateException extends NamedKeyException {

	public NamedKeyUpdateException(String message) {
		super(message);
	}
}
