/*
 * A key encrypted under another key, stored with both keys' 4-bit versions. The public constructor
 * raw-encrypts the target's bytes with the wrapping key, doubling a 16-byte target to 32 bytes
 * when the wrapping key is longer. unwrap reverses this and, when a second copy is present, checks
 * that both copies match. The serialized form is a type byte, a byte packing both versions, and
 * then the data.
 */
package app.security;

import app.protocol.CryptoException;

import com.lanladex.common.security.provider.CryptoUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class WrappedKey {
	private byte[] wrappedData;
	private byte wrappedKeyVersion;
	private byte wrappingKeyVersion;
	private byte type;

	private WrappedKey(ByteBuffer b) {
		// Java evaluates arguments left to right, so the type byte is read before the version
		// byte.
		this(b.get(), b.get(), b);
	}

	private WrappedKey(final byte type, final int versionByte, ByteBuffer b) {
		assert type > 0 && type <= 5 : this.type;

		this.type = type;
		// The byte is sign-extended to an int, but the mask keeps only the high nibble; 0x34 gives
		// a wrapping version of 3 and a wrapped version of 4.
		wrappingKeyVersion = (byte) (versionByte >>> 4 & 0xF);
		wrappedKeyVersion = (byte) (versionByte & 0x0F);

		final int keyLength;

		if (this.type == 1 || this.type == 2)
			keyLength = 16;
		else {
			assert this.type == 3 || this.type == 4 || this.type == 5;
			keyLength = 32;
		}

		wrappedData = new byte[keyLength];
		b.get(wrappedData);
	}

	public WrappedKey(SymmetricKey from, SymmetricKey to) {
		assert to != null : "to=" + to + ", from=" + from;
		assert from != null : "to=" + to + ", from=" + from;
		assert to.getTypeId() == 1 || to.getTypeId() == 2
				|| to.getTypeId() == 3 : "version=" + to.getTypeId();

		wrappingKeyVersion = from.getVersion();
		wrappedKeyVersion = to.getVersion();

		final int keyLength = Math.max(from.getKeyLength(), to.getKeyLength());

		byte[] keyBytes = CryptoUtils.getKeyBytes(to.getSecret());

		// A 16-byte key wrapped by a 32-byte key is copied twice, 16 + 16 = 32.
		if (keyBytes.length != keyLength) {
			assert keyLength == keyBytes.length * 2;
			final byte[] buffer = new byte[keyLength];
			// twice full length
			System.arraycopy(keyBytes, 0, buffer, 0, keyBytes.length);
			System.arraycopy(keyBytes, 0, buffer, keyBytes.length,
					keyBytes.length);
			keyBytes = buffer;
		}

		final int l = keyBytes.length;
		// Target ids 1 and 2 give types 1 and 2 at 16 bytes; ids 1, 2 and 3 give types 3, 4 and 5
		// at 32 bytes.
		if (l == 16)
			if (to.getTypeId() == 1)
				type = 1;
			else if (to.getTypeId() == 2)
				type = 2;
			else
				throw new RuntimeException("Invalid version: " + to.getTypeId());

		else {
			assert l == 32;
			if (to.getTypeId() == 1)
				type = 3;
			else if (to.getTypeId() == 2)
				type = 4;
			else if (to.getTypeId() == 3)
				type = 5;
			else
				throw new RuntimeException("Invalid version: " + to.getTypeId());
		}

		final ByteBuffer buffer = from.encryptRaw(ByteBuffer.wrap(keyBytes));

		// The backing array is reused only when the buffer covers all of it.
		if (buffer.hasArray() && buffer.arrayOffset() == 0
				&& buffer.remaining() == buffer.array().length)
			wrappedData = buffer.array();
		else {
			wrappedData = new byte[buffer.remaining()];
			buffer.get(wrappedData);
		}
		assert keyBytes.length == wrappedData.length;
	}

	private byte getKeyVersion() {
		final int keyVersion;

		// Maps the type back to a SymmetricKey type id: 1 and 3 map to 1, 2 and 4 map to 2, and 5
		// maps to 3.
		switch (type) {
		case 1:
		case 3:
			keyVersion = 1;
			break;
		case 2:
		case 4:
			keyVersion = 2;
			break;
		case 5:
			keyVersion = 3;
			break;
		default:
			throw new RuntimeException(Byte.toString(type));
		}
		return (byte) keyVersion;
	}

	public final SymmetricKey unwrap(SymmetricKey from) throws CryptoException {
		// A key with a different version is refused before any decryption is attempted.
		if (from.getVersion() != wrappingKeyVersion)
			throw new CryptoException("Wrong key version, needed: "
					+ wrappingKeyVersion + ", provided: " + from.getVersion());

		final ByteBuffer buffer = from.decryptRaw(ByteBuffer
				.wrap(wrappedData));
		final SymmetricKey to = SymmetricKey.deserializeVersioned(buffer,
				wrappedKeyVersion, getKeyVersion());

		// Leftover bytes mean the data was doubled, so the second copy must equal the first.
		if (buffer.hasRemaining()) {
			final SymmetricKey check = SymmetricKey.deserializeVersioned(
					buffer, wrappedKeyVersion, getKeyVersion());
			if (!to.equals(check))
				throw new CryptoException("Something went horribly wrong: "
						+ to + " vs " + check);
		}

		return to;
	}

	public final void checkKeys(SymmetricKey from, SymmetricKey to)
			throws CryptoException {
		// Skipped when from is null; otherwise both versions must match the recorded ones.
		if (from != null
				&& (from.getVersion() != wrappingKeyVersion || to.getVersion() != wrappedKeyVersion))
			throw new CryptoException(from.getVersion() + " ?= "
					+ wrappingKeyVersion + "\t" + to.getVersion() + " ?= "
					+ wrappedKeyVersion);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj instanceof WrappedKey) {
			final WrappedKey key = (WrappedKey) obj;
			// Type and versions are ignored here, which matches hashCode.
			result = key.wrappedData.length == wrappedData.length;

			for (int i = 0; result && i < wrappedData.length; ++i)
				if (wrappedData[i] != key.wrappedData[i]) {
					result = false;
					break;
				}
		}

		return result;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(wrappedData);
	}

	// Factory methods follow

	public static WrappedKey deserialize(ByteBuffer b) {
		return new WrappedKey(b);
	}

	public final void serialize(ByteBuffer buffer) {
		buffer.put(type);
		buffer.put((byte) (wrappingKeyVersion << 4 | wrappedKeyVersion));
		buffer.put(wrappedData);
	}

	public static WrappedKey readUnencrypted(ByteBuffer buffer) {
		// Reads 32 bare bytes as type 5 with both versions 0, which is the layout writeUnencrypted
		// writes.
		return new WrappedKey((byte) 5, 0, buffer);
	}

	public final void writeUnencrypted(ByteBuffer buffer) {
		assert type == 5;
		assert wrappingKeyVersion == 0 && wrappedKeyVersion == 0;
		buffer.put(wrappedData);
	}
}
