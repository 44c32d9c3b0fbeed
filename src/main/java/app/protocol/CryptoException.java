/*
 * Checked exception for cryptographic failures, built either from a message or by wrapping a
 * Bouncy Castle CryptoException.
 */
package app.protocol;

public final class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
	
	public CryptoException(org.bouncycastle.crypto.CryptoException cipherException) {
		super(cipherException);
	}
}
