package crypto;

/**
 * A key could not be read or used.
 */
public class DecryptionException extends Exception {

	public DecryptionException(Throwable cause) {
		super(cause);
	}
}
