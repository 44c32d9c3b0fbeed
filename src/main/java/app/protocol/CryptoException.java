package app.protocol;

import app.crypto.CipherException;

public final class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
	
	public CryptoException(CipherException cipherException) {
		super(cipherException);
	}
}
