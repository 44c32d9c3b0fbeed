/*
 * An AES key with a 4-bit rotation version, holding the serialization and factory rules that its
 * subclasses share. getKeyLength decides how many bytes each constructor reads or derives: 16 here
 * and 32 in SymmetricKey256. writeTo writes the type id, the version and then the key bytes, and
 * deserialize dispatches on that type id. deserializeVersioned instead reads bare key bytes and
 * takes the type and version as arguments, and WrappedKey relies on this.
 */
package app.security;

import app.codec.BufferUtil;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.KeyParameter;

import com.lanladex.common.security.provider.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class SymmetricKey {
	KeyParameter secret;
	private byte version;

	protected SymmetricKey() {
		// getKeyLength is overridable and is called from here, so a subclass must return a
		// constant without using its own fields; a SymmetricKey256 therefore gets a random 256-bit
		// key.
		secret = CryptoUtils.generateRandomKey(getKeyLength() << 3);

		version = (byte) 0;
	}

	protected SymmetricKey(ByteBuffer buffer, byte version) {
		assert buffer.remaining() >= getKeyLength();
		byte[] keyBytes = new byte[getKeyLength()];
		buffer.get(keyBytes);
		setSecret(keyBytes);
		this.version = version;
	}

	protected SymmetricKey(byte[] keyMaterial) {
		assert keyMaterial.length >= getKeyLength();

		// Longer material is folded: when 20 bytes go into a 16-byte key, bytes 0 to 15 are copied
		// and bytes 16 to 19 are XORed into positions 0 to 3.
		if (keyMaterial.length != getKeyLength()) {
			// construct a key of appropriate length
			byte[] keyBytes = new byte[getKeyLength()];
			// fill with first getKeyLength() bytes
			System.arraycopy(keyMaterial, 0, keyBytes, 0, getKeyLength());
			// xor any remaining bytes in turn
			for (int i = getKeyLength(); i < keyMaterial.length; i++)
				keyBytes[i % getKeyLength()] ^= keyMaterial[i];
			keyMaterial = keyBytes;
		}

		setSecret(keyMaterial);
	}

	@Deprecated
	public SymmetricKey(String username, String password) {

		try {
			// Joins the lowercased username and the password as windows-1252 bytes, hashes them
			// with CryptoUtils.createPlainDigest and keeps the first getKeyLength bytes.
			final byte[] bytes1 = username.toLowerCase(Locale.ENGLISH)
					.getBytes("windows-1252");
			final byte[] bytes2 = password.getBytes("windows-1252");

			final byte[] buffer = new byte[bytes1.length + bytes2.length];
			System.arraycopy(bytes1, 0, buffer, 0, bytes1.length);
			System.arraycopy(bytes2, 0, buffer, bytes1.length, bytes2.length);

			final Digest digest = CryptoUtils.createPlainDigest();
			digest.update(buffer, 0, buffer.length);

			final byte[] tmp = new byte[digest.getDigestSize()];
			digest.doFinal(tmp, 0);
			final byte[] dest = new byte[getKeyLength()];

			assert tmp.length >= getKeyLength();
			System.arraycopy(tmp, 0, dest, 0, getKeyLength());

			setSecret(dest);
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	protected SymmetricKey(ByteBuffer buffer) {
		// deserialize must already have consumed the type id, so this byte is the version.
		version = buffer.get();
		// The version must fit in four bits because WrappedKey packs two versions into one byte.
		assert version >= 0 && version <= 15;

		final byte[] keyBytes = new byte[getKeyLength()];
		buffer.get(keyBytes);
		setSecret(keyBytes);
	}

	private void setSecret(byte[] keyMaterial) {
		assert keyMaterial.length == getKeyLength();

		secret = CryptoUtils.wrapAesKey(keyMaterial);

	}

	final byte getVersion() {
		return version;
	}

	public final SymmetricKey rotate() {
		SymmetricKey newKey = new SymmetricKey256();
		newKey.version = this.nextVersion();

		return newKey;
	}

	private byte nextVersion() {
		// Versions cycle from 0 to 15, so version 15 is followed by 0.
		return (byte) (version == 15 ? 0 : version + 1);
	}

	public final boolean isSuccessorOf(SymmetricKey oldKey) {
		// Compares versions only and never the key bytes.
		return oldKey.nextVersion() == this.version;
	}

	public final KeyParameter getSecret() {
		return secret;
	}

	public static SymmetricKey deserialize(ByteBuffer buffer) {
		SymmetricKey key;
		final byte version = buffer.get();

		// Type ids 1, 2 and 3 select SymmetricKey, PasswordKey and SymmetricKey256, matching each
		// class's getTypeId.
		if (version == 1)
			key = new SymmetricKey(buffer);
		else if (version == 2)
			key = new PasswordKey(buffer);
		else if (version == 3)
			key = new SymmetricKey256(buffer);

		else
			throw new RuntimeException(Byte.toString(version));

		return key;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null
				&& CryptoUtils.keysEqual(((SymmetricKey) obj).secret, secret);
	}

	@Override
	public int hashCode() {
		return CryptoUtils.keyHash(secret);
	}

	/**
	 * @param version
	 *            not used for SymmetricKey
	 */
	public void encrypt(ByteBuffer in, ByteBuffer out, int... version) {
		// Ignores the version argument and passes null.
		CryptoUtils.transformBufferInto(secret, in, out, null, true, true);
	}

	public final void decrypt(ByteBuffer in, ByteBuffer out) {
		CryptoUtils.transformBufferInto(secret, in, out, null, false, true);
	}

	/**
	 * @param version
	 *            not used for SymmetricKey
	 */
	public ByteBuffer encrypt(ByteBuffer buffer, int... version) {
		return CryptoUtils.transformBuffer(secret, buffer, null, true, true);
	}

	/**
	 * @param version
	 *            not used for SymmetricKey
	 */
	public ByteBuffer decrypt(ByteBuffer buffer, int... version) {
		return CryptoUtils.transformBuffer(secret, buffer, null, false, true);
	}

	public void encryptRaw(ByteBuffer in, ByteBuffer out, int... version) {
		CryptoUtils.transformBufferInto(secret, in, out, null, true, false);
	}

	public void decryptRaw(ByteBuffer in, ByteBuffer out, int... version) {
		CryptoUtils.transformBufferInto(secret, in, out, null, false, false);
	}

	public final byte[] decryptBytes(ByteBuffer buffer) {
		// Returns CryptoUtils.hashWithSha256 over this key and all remaining bytes of the buffer,
		// which consumes the buffer.
		final byte[] bytes = BufferUtil.readRemaining(buffer);
		return CryptoUtils.hashWithSha256(secret, bytes);
	}

	public ByteBuffer encryptRaw(ByteBuffer buffer) {
		return CryptoUtils.transformBuffer(secret, buffer, null, true, false);
	}

	public ByteBuffer decryptRaw(ByteBuffer buffer) {
		return CryptoUtils.transformBuffer(secret, buffer, null, false, false);
	}

	public final ByteBuffer serialize() {
		final ByteBuffer buffer = ByteBuffer
				.allocate(2 + getKeyLength());
		writeTo(buffer);
		((Buffer) buffer).flip();
		return buffer;
	}

	public byte getTypeId() {
		return 1;
	}

	public final byte[] getKeyBytes() {
		return CryptoUtils.getKeyBytes(secret);
	}

	public final void writeTo(ByteBuffer buffer) {
		final byte[] bytes = CryptoUtils.getKeyBytes(secret);
		buffer.put(getTypeId());
		buffer.put(version);
		buffer.put(bytes);
	}

	@Override
	public String toString() {
		final byte[] keyBytes = CryptoUtils.getKeyBytes(secret);
		final int l = keyBytes.length;

		String retval = "Key: ";

		for (int i = 0; i < l; ++i) {
			// %x prints a negative byte as its unsigned value, and a single digit is zero-padded,
			// so 0x0a becomes "0a".
			String byteString = String.format("%x", keyBytes[i]);
			if (byteString.length() == 1)
				byteString = String.format("0%s", byteString);
			retval += byteString;
		}

		return retval.toUpperCase();
	}

	// Factory methods follow

	public static SymmetricKey createDefault() {
		return new SymmetricKey256();
	}

	public static SymmetricKey deserializeVersioned(ByteBuffer buffer,
			byte expectedVersion, byte version) {
		SymmetricKey key;

		// Here version chooses the key type, with 1 or less meaning SymmetricKey, and
		// expectedVersion becomes the key's rotation version.
		if (version <= 1)
			key = new SymmetricKey(buffer, expectedVersion);
		else if (version == 2)
			key = new PasswordKey(buffer, expectedVersion);
		else if (version == 3)
			key = new SymmetricKey256(buffer, expectedVersion);

		else
			throw new RuntimeException("v: " + version);

		return key;
	}

	public static SymmetricKey deriveKey(String username, String password,
			byte version) {

		SymmetricKey key;

		// Version 1 or less uses the plain-digest derivation, 2 the SHA-256 middle bytes and 3
		// CryptoUtils.deriveKey at 32 bytes.
		if (version <= 1)
			key = new SymmetricKey(username, password);
		else if (version == 2)
			key = new PasswordKey(username, password);
		else if (version == 3)
			key = new SymmetricKey256(username, password);

		else
			throw new RuntimeException("v: " + version);

		return key;
	}
	
	public int getKeyLength() {
		return 16;
	}

	public final int getSerializedLength() {
		// Type id, version and key bytes give 18 bytes for a 16-byte key and 34 bytes for
		// SymmetricKey256.
		return 2 + getKeyLength();
	}

	public static SymmetricKey fromBytes(byte[] publicshardfp0) {
		// Needs at least 32 bytes when assertions are enabled, and any extra bytes are XOR-folded
		// into the key.
		return new SymmetricKey256(publicshardfp0);
	}

}
