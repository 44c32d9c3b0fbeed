/*
 * Holds a deprecated encrypted blob of 16 or 32 bytes behind a type byte, read and written in the
 * same format; resolveId decrypts it once with a party key to get an element id and a version, and
 * caches both.
 */
package app.keyset;

import app.access.ElementKey;
import app.security.SymmetricKey;

import java.nio.ByteBuffer;

@Deprecated
public class KeyBytes {

	private ElementKey cachedId;
	private int version;

	private byte[] bytes;

	private KeyBytes(ByteBuffer buffer) {
		byte type = buffer.get();
		assert type == 1 || type == 2;
		// Type 1 means 16 bytes; any other type yields 32 bytes when assertions are off.
		bytes = new byte[type == 1 ? 16 : 32];
		buffer.get(bytes);
	}

	public final ElementKey resolveId (SymmetricKey partyKey) {
		// Only the first call decrypts; later calls return the cached id whatever key is passed.
		if (cachedId == null) {
			ByteBuffer buffer = partyKey.decryptRaw(ByteBuffer.wrap(bytes));
			cachedId = ElementKey.read(buffer);
			version = buffer.getInt();
		}
		return cachedId;
	}

	public final int getVersion () {
		return version;
	}

	public final void writeTo(ByteBuffer buffer) {
		if (bytes.length == 16) {
			buffer.put((byte) 1);
		} else if (bytes.length == 32) {
			buffer.put((byte) 2);
		} else {
			throw new RuntimeException("len: " + bytes.length);
		}
		buffer.put(bytes);
	}

	public static KeyBytes read (ByteBuffer buffer) {
		return new KeyBytes(buffer);
	}
}
