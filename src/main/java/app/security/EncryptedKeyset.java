/*
 * Holds a KeysetName encrypted under a root SymmetricKey. The public constructor encrypts the
 * keyset's serialized form, and decryptKeyset reverses it with the same root key. The stored form
 * is a version byte of 1, a short length and then the ciphertext, and deserialize reads these back
 * in the same order.
 */
package app.security;

import java.nio.ByteBuffer;

public class EncryptedKeyset {
	private final byte[] ciphertext;

	public EncryptedKeyset(SymmetricKey rootKey, KeysetName keyset) {
		ByteBuffer buffer = rootKey.encrypt(keyset.serialize(), 0);
		if (buffer.hasArray())
			ciphertext = buffer.array();
		else {
			ciphertext = new byte[buffer.remaining()];
			buffer.get(ciphertext);
		}
		// serialize writes the length as a signed short, so it must stay below Short.MAX_VALUE.
		assert ciphertext.length < Short.MAX_VALUE;
	}

	private EncryptedKeyset(ByteBuffer buffer) {
		byte version = buffer.get();
		assert version == 1;
		ciphertext = new byte[buffer.getShort()];
		buffer.get(ciphertext);
	}

	public final KeysetName decryptKeyset(SymmetricKey rootKey) {
		return KeysetName.deserialize(rootKey
				.decrypt(ByteBuffer.wrap(ciphertext), 0));
	}

	public static EncryptedKeyset deserialize(ByteBuffer buffer) {
		return new EncryptedKeyset(buffer);
	}

	public final void serialize(ByteBuffer buffer) {
		buffer.put((byte) 1);
		buffer.putShort((short) ciphertext.length);
		buffer.put(ciphertext);
	}


}
