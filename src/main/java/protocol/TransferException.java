package protocol;

/**
 * A file's content could not be sent to or fetched from the storage servers.
 */
public class TransferException extends Exception {

	public TransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
