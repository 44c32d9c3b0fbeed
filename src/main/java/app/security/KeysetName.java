/*
 * Gives a keyset a random 12-character name and lazily derives a PasswordKey from that name.
 * Equality, hashing and serialization depend on the name alone.
 */
package app.security;

import app.codec.BufferUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Random;

public class KeysetName {
	private static final byte SERIALIZATION_VERSION = 1;
	private final String name;
	private SymmetricKey key;

	public KeysetName() {
		final char[] chars = new char[12];
		final Random random = new SecureRandom();
		// Draws values from 0 to 127 and keeps only those Character.isLetterOrDigit accepts, so i
		// advances only when a character is kept.
		for (int i = 0; i < chars.length;) {
			final char c = (char) random.nextInt(128);
			if (Character.isLetterOrDigit(c))
				chars[i++] = c;
		}
		name = new String(chars);
	}

	private KeysetName(ByteBuffer buffer) {
		final byte version = buffer.get();
		assert version == SERIALIZATION_VERSION;
		name = BufferUtil.readString(buffer);
	}

	public final String getName() {
		return name;
	}

	/**
	 * Synchronized so that concurrent callers share one PasswordKey built from the name; the key
	 * is never serialized and is rebuilt after deserialize.
	 */
	public final synchronized SymmetricKey getKey() {
		if (key == null)
			key = new PasswordKey(name);
		return key;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && name.equals(((KeysetName) obj).name);
	}

	@Override
	public String toString() {
		return name;
	}

	public final ByteBuffer serialize() {
		// Allocates five bytes plus two per character; for a 12-character generated name that is
		// 29 bytes.
		final ByteBuffer buffer = ByteBuffer.allocate(5 + (name.length() << 1));
		buffer.put(SERIALIZATION_VERSION);
		BufferUtil.writeString(name, buffer);
		((Buffer) buffer).flip();
		return buffer;
	}

	public static KeysetName deserialize(ByteBuffer buffer) {
		return new KeysetName(buffer);
	}
}
