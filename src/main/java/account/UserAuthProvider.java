/*
 * Hands out the private key and certificate taken from an AccountSession's registry for key-based
 * authentication; username and password always come back null.
 */
package account;

import app.certificate.ByteBlob;
import com.lanladex.roof.capabilities.IAuthenticationProvider;
import app.crypto.PrivateKey;

final class UserAuthProvider implements IAuthenticationProvider {

	private final PrivateKey privateKey;
	private final ByteBlob certificate;
	/**
	 * Kept as a back reference; no method in this class reads it.
	 */
	final AccountSession accountSession;

	UserAuthProvider(AccountSession session, PrivateKey key, ByteBlob cert) {
		this.accountSession = session;
		privateKey = key;
		certificate = cert;
	}

	@Override
	public final PrivateKey getUserPrivateKey() {
		return privateKey;
	}

	@Override
	public final ByteBlob getUserCertificate() {
		return certificate;
	}

	@Override
	public final String getUsername() {
		return null;
	}

	@Override
	public final String getPassword() {
		return null;
	}

}// class UserAuthProvider
