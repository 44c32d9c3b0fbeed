/*
 * Holds a company's chain of private keys, newest first, together with the public key of the
 * newest pair, as an encrypted message under a symmetric key. The constructor creates the first
 * key pair at version 0. advanceKey derives the next pair from the newest private key, puts it at
 * the front and can switch to a successor symmetric key. findKeyById finds an older key by its
 * version. The chain is serialized into the encrypted part and the public key into the plain part,
 * so rotate must decrypt with the symmetric key before the chain is used.
 */
package app.entity2;

import app.serial.reader.SerializationException;
import app.serial.reader.MessageException;
import app.codec2.Serializer;
import app.crypto.KeyPair;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.security.SymmetricKey;
import app.serial.reader.EncryptedMessage;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CompanyPowerKeys extends EncryptedMessage implements Cloneable {

	@Override
	protected Object clone() {
		return this.copyChain();
	}
	
	/**
	 * Private keys, newest first.
	 */
	private ArrayList<PrivateKey> keyChain;
	private PublicKey publicKey;
	
	/**
	 * @param symmetricKey
	 *            the key that protects the private key chain
	 */
	public CompanyPowerKeys(SymmetricKey symmetricKey) {
		super(symmetricKey);
		// A new chain always starts with exactly one private key, version 0, whose public half
		// becomes the current public key.
		this.keyChain = new ArrayList<>();
		KeyPair keysTmp = new KeyPair((byte) 0);
		keyChain.add(keysTmp.privateKey);
		this.publicKey = keysTmp.publicKey;
	}
	
	/**
	 * @return the public key of the newest key pair
	 */
	public final PublicKey getPublicKey() {
		return publicKey;
	}
	
	public final PrivateKey findKeyById(final byte keyId) {
		assert hasKey();
		assert !keyChain.isEmpty() : "no private key yet";
		// Scans newest to oldest and returns the first key whose version matches, or null if none
		// does.
		for (final PrivateKey key : keyChain) {
			if (keyId == key.getVersion()) {
				return key;
			}
		}
		return null;
	}
	
	public final void rotate(SymmetricKey cryptoKey) throws MessageException, SerializationException {
		// Decrypts the protected part with the given key, so that hasKey holds afterwards.
		this.decrypt(cryptoKey);
		assert hasKey();
	}
	
	public final void advanceKey(SymmetricKey cryptoKey) {
		assert hasKey();
		SymmetricKey prevKey = this.key;
		assert hasKey();
		assert !keyChain.isEmpty() : "no private key yet";
		
		// The next pair comes from the current newest private key and is put at index 0, so a
		// chain [k0] becomes [k1, k0] and publicKey becomes k1's public half.
		KeyPair nextKeyPair = keyChain.get(0).nextKeyPair();
		keyChain.add(0, nextKeyPair.privateKey);
		this.publicKey = nextKeyPair.publicKey;
		
		// only update the encryption key if it changed
		if (!prevKey.equals(cryptoKey)) {
			// A changed encryption key must be the successor of the previous one; an equal key
			// leaves the setting untouched.
			assert cryptoKey.isSuccessorOf(prevKey) : "new company power key is not successor of old company admin role crypto key";
			this.setKey(cryptoKey);
		}
	}
	
	/* others */
	
	protected final CompanyPowerKeys copyChain() {
		try {
			CompanyPowerKeys copy = (CompanyPowerKeys) super.clone();
			// The list is copied so new keys added to one copy don't appear in the other, but the
			// PrivateKey objects and the public key are shared.
			copy.keyChain = (this.keyChain != null) ? new ArrayList<PrivateKey>(this.keyChain) : null;
			return copy;
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	@Override
	public final short getTypeId() {
		// Type tag that identifies this message kind in the serialized stream.
		return 49;
	}

	public CompanyPowerKeys() {}
	
	@Override
	public final int readFields(ByteBuffer buffer) {
		int level = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int length = Serializer.readFieldLength(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			switch (fieldId) {
				case 1446899510:
					publicKey = PublicKey.decode(buffer);
					break;
				case 1971342871: {
					int size = Serializer.readSize(buffer);
					// The chain is rebuilt in stored order, which keeps the newest key first as
					// written by computeLength.
					keyChain = new ArrayList<>(size);
					for (int j = 0; j < size; j++) {
						PrivateKey key = new PrivateKey(buffer);
						keyChain.add(key);
					}
					break;
				}
				default:
					skipField(buffer, length, fieldId, level);
					break;
			}
			checkFieldEnd(buffer, position, length, fieldId);
		}
		return level + 1;
	}
	
	/**
	 * The public key goes to the plain buffer, the private key chain to the encrypted one.
	 */
	@Override
	public final int computeLength(ByteBuffer buffer, ByteBuffer encryptedBuffer) {
		byte fieldCount = 0;
		int level = super.computeLength(buffer, encryptedBuffer);
		int start = beginFields(buffer);
		int encryptedStart = beginEncryptedFields(encryptedBuffer);
		byte encryptedFieldCount = 0;
		if (keyChain != null) {
			encryptedFieldCount++;
			int mark = beginField(encryptedBuffer, 1971342871);
			int size = keyChain.size();
			Serializer.writeSize(size, encryptedBuffer);
			for (PrivateKey key : keyChain) {
				key.writeTo(encryptedBuffer);
				// Counts down so the assertion confirms that the written size matches the number
				// of keys emitted.
				size--;
			}
			assert size == 0;
			endField(encryptedBuffer, mark);
		}
		if (publicKey != null) {
			fieldCount++;
			int mark = beginField(buffer, 1446899510);
			publicKey.writeTo(buffer);
			endField(buffer, mark);
		}
		endFields(buffer, fieldCount, start, level);
		endEncryptedFields(encryptedBuffer, encryptedFieldCount, encryptedStart, level);
		return level + 1;
	}
	
}
