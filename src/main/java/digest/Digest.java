package digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-1 digest that is fed in parts and then written out.
 */
public class Digest {

	private final MessageDigest md;

	public Digest() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	/**
	 * Writes the 20-byte digest of everything fed so far into out and starts over.
	 */
	public void digest(byte[] out) {
		System.arraycopy(md.digest(), 0, out, 0, 20);
	}

	public String getAlgorithm() {
		return md.getAlgorithm();
	}
}
