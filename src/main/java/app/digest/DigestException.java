package app.digest;

/**
 * A key did not match the digest it was checked against.
 */
public class DigestException extends RuntimeException {

	public DigestException(String message) {
		super(message);
	}
}
