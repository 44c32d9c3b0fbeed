/*
 * StreamParser fills it with one key per piece and feeds those keys into a running digest; it then
 * yields the overall digest and each chunk key wrapped with that digest.
 */
package stream.transfer;

import app.security.SymmetricKey;
import app.security.WrappedKey;
import codec.Digester;
import java.util.ArrayList;

public final class DigestState {
	Digester buffer = new Digester(new byte[0]);
	ArrayList<SymmetricKey> chunks = new ArrayList<>();
	private SymmetricKey cachedDigest;

	public final SymmetricKey getDigest() {
		// Computed on the first call and cached, so bytes fed to buffer after that call no longer
		// change the result.
		if (cachedDigest == null) {
			cachedDigest = SymmetricKey.fromBytes(buffer.digest());
		}
		return cachedDigest;
	}

	public final WrappedKey[] getChunks() {
		WrappedKey[] arrayOfEncryptionKey = new WrappedKey[chunks.size()];
		for (int i = 0; i < arrayOfEncryptionKey.length; ++i) {
			// Chunks keep their insertion order, and calling this also fixes the cached digest.
			arrayOfEncryptionKey[i] = new WrappedKey(getDigest(), chunks.get(i));
		}
		return arrayOfEncryptionKey;
	}
}
