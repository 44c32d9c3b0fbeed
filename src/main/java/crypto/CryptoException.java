package crypto;

/**
 * Encrypting or decrypting failed, for example because the data was not encrypted with the key.
 */
public class CryptoException extends RuntimeException {

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
