package signing;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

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

	public void init(RSAPrivateCrtKeyParameters k) throws DecryptionException {
		try {
			final PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(),
					k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(), k.getDP(), k.getDQ(), k.getQInv()));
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
