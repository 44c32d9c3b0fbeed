package crypto;

/**
 * A value could not be enciphered.
 */
public class CipherException extends Exception {

	public CipherException(Throwable cause) {
		super(cause);
	}
}
