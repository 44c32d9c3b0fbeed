/*
 * Runtime exception that carries any exception as its cause, so callers need no throws clause.
 */
package app.protocol;

public final class UncheckedCryptoException extends RuntimeException {
	public UncheckedCryptoException(Exception cause) {
		super(cause);
	}
}
