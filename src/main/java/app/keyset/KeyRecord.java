/*
 * Reads and writes a deprecated key record: a type byte, an integer id, a wrapped key, then either
 * an encrypted payload for types 3 and 4 or a second wrapped key, and last an element key.
 * usesGroupKey picks the branch the same way when reading and writing, which keeps both formats in
 * step. Only the first wrapped key can be unwrapped through this class.
 */
package app.keyset;

import app.access.ElementKey;
import app.crypto.EncryptedPayload;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;

@Deprecated
public class KeyRecord implements Cloneable {

	private byte type;

	private final int id;
	private WrappedKey wrappedKey;

	private EncryptedPayload encryptedPayload;
	
	private ElementKey keyId;

	private WrappedKey plainKey;
	
	@Override
	public Object clone() {
		return copy();
	}
	
	private KeyRecord (ByteBuffer buffer) {
		type = buffer.get();
		assert type > 0 || type <= 4;
		id = buffer.getInt();

		wrappedKey = WrappedKey.deserialize(buffer);

		if (usesGroupKey()) {
			encryptedPayload = EncryptedPayload.decode(buffer);
		} else {
			plainKey = WrappedKey.deserialize(buffer);
		}
		keyId = ElementKey.read(buffer);
	}
	
	private boolean usesGroupKey() {
		return (type == 3 | type == 4);
	}

	public final boolean isOwner() {
		// Together with usesGroupKey this splits the types as 1 owner with plain key, 2 non-owner
		// with plain key, 3 owner with payload, 4 non-owner with payload.
		return type == 1 || type == 3;
	}

	
	public final SymmetricKey unwrap(SymmetricKey senderKey) throws CryptoException {
		return wrappedKey.unwrap(senderKey);
	}
	
	public final ElementKey getKeyId() {
		return keyId;
	}

	public final KeyRecord copy() {
		try {
			// Object.clone gives a shallow copy that shares the wrapped keys, payload and element
			// key; the exception cannot occur because the class implements Cloneable.
			return (KeyRecord) super.clone();
		} catch (CloneNotSupportedException ce) {
			throw new BaseRuntimeException(ce);
		}
	}

	public static KeyRecord read (ByteBuffer buffer) {
		return new KeyRecord(buffer);
	}
	
	public final void write(ByteBuffer buffer) {
		buffer.put(type);
		buffer.putInt(id);
		wrappedKey.serialize(buffer);

		if (usesGroupKey()) {
			encryptedPayload.writeTo(buffer);
		} else {
			plainKey.serialize(buffer);
		}
		keyId.write(buffer);
	}
}
