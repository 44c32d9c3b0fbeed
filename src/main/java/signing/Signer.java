package signing;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import crypto.DecryptionException;
import digest.Digest;

/**
 * Signs data with an RSA private key over the given digest.
 */
public class Signer {

	private final Digest digest;
	private Signature signature;

	public Signer(Digest digest) {
		this.digest = digest;
	}

	/**
	 * Takes the private key as PKCS#8 bytes.
	 */
	public void init(byte[] keyData) throws DecryptionException {
		try {
			final PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyData));
			signature = Signature.getInstance(digest.getAlgorithm().replace("-", "") + "withRSA");
			signature.initSign(key);
		} catch (GeneralSecurityException e) {
			throw new DecryptionException(e);
		}
	}

	public void update(byte[] data, int length) throws DecryptionException {
		try {
			signature.update(data, 0, length);
		} catch (GeneralSecurityException e) {
			throw new DecryptionException(e);
		}
	}

	public byte[] sign() throws DecryptionException {
		try {
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new DecryptionException(e);
		}
	}
}
