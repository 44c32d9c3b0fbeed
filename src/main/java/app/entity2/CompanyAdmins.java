/*
 * Keeps the set of company admins, mapping each admin id to one shared symmetric key encrypted
 * under that admin's public key, plus a CompanyPowerKeys chain protected by that same symmetric
 * key. Each change to the admin map is followed by updateSingleAdmin, so the two single-admin
 * fields mirror the map whenever it holds exactly one entry. Every accessor first calls
 * ensureAdminKeys, which rebuilds the map from those single fields when deserialization left it
 * null. changePowerKey re-encrypts every admin payload with a new key and then advances the chain.
 * Instances are written and read as tagged fields through writeFields and readFields.
 */
package app.entity2;

import app.serial.reader.SerializationException;
import app.serial.reader.MessageException;
import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.EncryptedPayload;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CompanyAdmins extends BaseMessage implements Cloneable {

	@Override
	protected Object clone() {
		// Delegates to copyAdmins, so the clone gets its own admin map and its own key chain list.
		return this.copyAdmins();
	}

	/**
	 * map from admin id to the power key encrypted with that admin's public key
	 */
	private HashMap<ElementKey, EncryptedPayload> adminKeys;
	/**
	 * only set while there is exactly one admin, mirroring that single entry of adminKeys
	 */
	@Deprecated
	private EncryptedPayload singleAdminKey;
	@Deprecated
	private ElementKey singleAdmin;
	
	/**
	 * Chain of company key pairs whose private part is protected by the symmetric key that the
	 * admin payloads carry.
	 */
	private CompanyPowerKeys powerKeys;
	
	public CompanyAdmins(ElementKey first, PublicKey firstKey, SymmetricKey cryptoKey) {
		// The first admin's payload and the power chain are built from the same cryptoKey, so that
		// admin can later decrypt the key and use it to open the chain.
		this.adminKeys = new HashMap<>();
		this.adminKeys.put(first, new EncryptedPayload(firstKey, cryptoKey));
		this.powerKeys = new CompanyPowerKeys(cryptoKey);
		
		this.updateSingleAdmin();
	}
	
	/**
	 * Only a stream with no map field leaves adminKeys null after readFields; the map is then
	 * rebuilt as one entry from singleAdmin and singleAdminKey.
	 */
	private void ensureAdminKeys() {
		if (adminKeys == null) {
			adminKeys = new HashMap<>();
			adminKeys.put(singleAdmin, singleAdminKey);
		}
	}
	
	/**
	 * Must run after every change to adminKeys, because writeFields emits the single-admin fields
	 * only when they are set.
	 */
	private void updateSingleAdmin() {
		assert adminKeys != null;
		
		if (adminKeys.size() == 1) {
			Map.Entry<ElementKey, EncryptedPayload> e = adminKeys.entrySet().iterator().next();
			singleAdmin = e.getKey();
			singleAdminKey = e.getValue();
		}
		else {
			singleAdmin = null;
			singleAdminKey = null;
		}
	}
	
	/* bootstrap / init */
	
	public final boolean hasPowerKeys() {
		// True only when a chain exists and its symmetric key is already available, not merely
		// when the chain object is present.
		return powerKeys != null && powerKeys.hasKey();
	}
	
	public final CompanyPowerKeys getPowerKeys() {
		return powerKeys;
	}
	
	public final void initPowerKeys(SymmetricKey cryptoKey) {
		assert this.powerKeys == null;
		
		this.powerKeys = new CompanyPowerKeys(cryptoKey);
	}
	
	/* Crypto power keys */
	
	public final void advancePowerKeys(SymmetricKey cryptoKey) throws MessageException, SerializationException {
		assert this.powerKeys != null;
		
		// Decrypts the chain only when it is still locked, so calling this again after a
		// successful rotate changes nothing.
		if (!hasPowerKeys()) {
			powerKeys.rotate(cryptoKey);
		}
		assert hasPowerKeys();
	}
	
	public final void changePowerKey(SymmetricKey cryptoKey) {
		assert this.powerKeys != null;
		assert powerKeys.hasKey();
		
		// Re-encrypts each admin's payload with the new key while keeping that admin's public-key
		// encryption; the map keys stay the same, so replacing values during the loop is fine.
		ensureAdminKeys();
		for (ElementKey adminKeyId : adminKeys.keySet()) {
			EncryptedPayload old = adminKeys.get(adminKeyId);
			EncryptedPayload val = old.withContent(cryptoKey);
			adminKeys.put(adminKeyId, val);
		}
		updateSingleAdmin();
		
		// The chain is advanced after the payloads are updated, so every admin already holds the
		// key that will protect the new chain.
		powerKeys.advanceKey(cryptoKey);
	}
	
	/* admin keys */
	
	public final void addAdmin(ElementKey adminId, PublicKey publicKey, SymmetricKey cryptoKey) {
		ensureAdminKeys();
		// Duplicates are rejected only by the assertion; with assertions off, the existing admin's
		// payload is overwritten with one built from the given key.
		assert !adminKeys.containsKey(adminId) : "trying to add company admin "+adminId+" that was already registered";
		
		adminKeys.put(adminId, new EncryptedPayload(publicKey, cryptoKey));
		updateSingleAdmin();
	}
	
	public final void removeAdmin(ElementKey adminId) {
		ensureAdminKeys();
		assert adminKeys.containsKey(adminId) : "trying to remove company admin "+adminId+" that was not registered";
		// At least one admin must remain, otherwise no one could decrypt the symmetric key again.
		assert adminKeys.size() > 1 : "trying to remove last company admin";
		
		adminKeys.remove(adminId);
		updateSingleAdmin();
	}

	public final Collection<ElementKey> getAdmins() {
		ensureAdminKeys();
		// Returns the live key view of the map, so later adds and removes show up in the returned
		// collection.
		return adminKeys.keySet();
	}
	
	public final SymmetricKey getAdminPowerKey(ElementKey keyId, PrivateKey adminKey) throws CryptoException {
		ensureAdminKeys();
		// A null payload means keyId is not an admin; the decrypt call below needs the private key
		// that matches the public key given in addAdmin.
		EncryptedPayload enc = adminKeys.get(keyId);
		assert enc != null : "unregistered company admin "+keyId+"trying to get company power key";
		
		return enc.decrypt(adminKey);
	}
	
	public final PublicKey getAdminRoleKey() {
		assert this.hasPowerKeys();
		return powerKeys.getPublicKey();
	}
	
	protected final CompanyAdmins copyAdmins() {
		try {
			// The field-by-field clone shares everything first; the map and chain are then
			// replaced so that mutations don't leak between copies, though the payload objects
			// themselves stay shared.
			CompanyAdmins copy = (CompanyAdmins) super.clone();
			if (this.adminKeys != null) {
				copy.adminKeys = new HashMap<ElementKey, EncryptedPayload>(this.adminKeys);
			}
			if (this.powerKeys != null) {
				copy.powerKeys = powerKeys.copyChain();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	@Override
	public final short getTypeId() {
		// Type tag that identifies this message kind in the serialized stream.
		return 50;
	}
	
	public CompanyAdmins() {}
	
	@Override
	public final int readFields(ByteBuffer buffer) {
		int level = super.readFields(buffer);
		// Each field is a length, an int id and a body; unknown ids are skipped, and checkFieldEnd
		// receives the body's start position and declared length.
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int length = Serializer.readFieldLength(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			switch (fieldId) {
				case -1973987224:
					powerKeys = (CompanyPowerKeys) BaseMessage.readMessage(buffer);
					break;
				case 92668751:
					singleAdmin = ElementKey.read(buffer);
					break;
				case 361251974: {
					int size = Serializer.readSize(buffer);
					adminKeys = new HashMap<>(size);
					for (int j = 0; j < size; j++) {
						ElementKey adminId = ElementKey.read(buffer);
						EncryptedPayload payload = EncryptedPayload.decode(buffer);
						adminKeys.put(adminId, payload);
					}
					break;
				}
				case 695062573:
					singleAdminKey = EncryptedPayload.decode(buffer);
					break;
				default:
					skipField(buffer, length, fieldId, level);
					break;
			}
			checkFieldEnd(buffer, position, length, fieldId);
		}
		return level + 1;
	}
	
	@Override
	public final int writeFields(ByteBuffer buffer) {
		int level = super.writeFields(buffer);
		byte fieldCount = 0;
		int start = beginFields(buffer);
		// The single-admin fields are set only while there is exactly one admin, so with two or
		// more admins only the map is written.
		if (singleAdmin != null) {
			fieldCount++;
			int mark = beginField(buffer, 92668751);
			singleAdmin.write(buffer);
			endField(buffer, mark);
		}
		if (singleAdminKey != null) {
			fieldCount++;
			int mark = beginField(buffer, 695062573);
			singleAdminKey.writeTo(buffer);
			endField(buffer, mark);
		}
		if (adminKeys != null) {
			fieldCount++;
			int mark = beginField(buffer, 361251974);
			int size = adminKeys.size();
			Serializer.writeSize(size, buffer);
			for (Map.Entry<ElementKey, EncryptedPayload> entry : adminKeys.entrySet()) {
				ElementKey key = entry.getKey();
				EncryptedPayload value = entry.getValue();
				key.write(buffer);
				value.writeTo(buffer);
				// Counts entries down so the assertion confirms that the written count matches the
				// number of entries emitted.
				size--;
			}
			assert size == 0;
			endField(buffer, mark);
		}
		if (powerKeys != null) {
			fieldCount++;
			int mark = beginField(buffer, -1973987224);
			powerKeys.toBytes(buffer);
			endField(buffer, mark);
		}
		endFields(buffer, fieldCount, start, level);
		return level + 1;
	}
	
}
