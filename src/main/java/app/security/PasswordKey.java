/*
 * A 16-byte key, type id 2, that can be derived by hashing a username and password. Unlike the
 * base SymmetricKey, which passes null to CryptoUtils, its encrypt and decrypt methods forward the
 * caller's version values.
 */
package app.security;

import com.lanladex.common.security.provider.CryptoUtils;
import com.lanladex.common.security.provider.Digest;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class PasswordKey extends SymmetricKey {

	public PasswordKey() {
	}

	protected PasswordKey(ByteBuffer buffer) {
		super(buffer);
	}

	protected PasswordKey(ByteBuffer buffer, byte version) {
		super(buffer, version);
	}

	public PasswordKey(byte[] keyMaterial) {
		super(keyMaterial);
	}

	public PasswordKey(String password) {
		this("", password);
	}

	protected PasswordKey(String username, String password) {
		super(deriveBytes(username, password));

	}

	/**
	 * Hashes a fixed 15-byte seed, the username lowercased under the English locale and then the
	 * password, with SHA-256; the text is encoded as windows-1252. From the 32-byte digest it
	 * keeps bytes 8 to 23, since (32 - 16) / 2 = 8.
	 */
	private static byte[] deriveBytes(String username, String password) {
		try {
			final Digest digest = CryptoUtils.createSha256Digest();

			try {
				byte[] buffer = new byte[digest.getDigestSize()];

				final byte[] seed = new byte[15];

				digest.update(ByteBuffer.wrap(seed));
				digest.update(ByteBuffer.wrap(username.toLowerCase(Locale.ENGLISH)
						.getBytes("windows-1252")));
				digest.update(ByteBuffer.wrap(password.getBytes("windows-1252")));

				final ByteBuffer tmp = ByteBuffer.allocate(digest.getDigestSize());
				digest.doFinal(tmp);
				((Buffer) tmp).flip();
				tmp.get(buffer);

				final byte[] dest = new byte[16];
				assert buffer.length >= 16;
				// take the middle 16 bytes of the digest
				System.arraycopy(buffer, (buffer.length - dest.length) / 2,
						dest, 0, 16);

				return dest;
			} finally {
				// Releases the digest even when encoding or hashing throws.
				digest.dispose();
			}

		} catch (final UnsupportedEncodingException e) {
			// The windows-1252 charset is not guaranteed on every JVM, so its absence is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void encrypt(ByteBuffer in, ByteBuffer out, int... version) {
		// A null varargs array becomes an empty one before it reaches CryptoUtils; the final flag
		// is true here and false only in the Raw methods.
		CryptoUtils.transformBufferInto(secret, in, out, version == null ? new int[0]
				: version, true, true);
	}

	@Override
	public final ByteBuffer encrypt(ByteBuffer in, int... version) {
		return CryptoUtils.transformBuffer(secret, in, version == null ? new int[0]
				: version, true, true);
	}

	@Override
	public final ByteBuffer decrypt(ByteBuffer in, int... version) {
		return CryptoUtils.transformBuffer(secret, in, version == null ? new int[0]
				: version, false, true);
	}

	@Override
	public final void encryptRaw(ByteBuffer in, ByteBuffer out, int... version) {
		CryptoUtils.transformBufferInto(secret, in, out, version == null ? new int[0]
				: version, true, false);
	}

	@Override
	public final void decryptRaw(ByteBuffer in, ByteBuffer out, int... version) {
		CryptoUtils.transformBufferInto(secret, in, out, version == null ? new int[0]
				: version, false, false);
	}

	@Override
	public final ByteBuffer encryptRaw(ByteBuffer buffer) {
		return CryptoUtils.transformBuffer(secret, buffer, new int[0], true, false);
	}

	@Override
	public final ByteBuffer decryptRaw(ByteBuffer buffer) {
		return CryptoUtils.transformBuffer(secret, buffer, new int[0], false, false);
	}

	@Override
	public byte getTypeId() {
		// writeTo emits this id, and SymmetricKey.deserialize uses it to rebuild a PasswordKey.
		return 2;
	}
}
