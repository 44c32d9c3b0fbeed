/*
 * Represents a role inside a group as a versioned element. It carries the group's root symmetric
 * key, an optional invite key, an asymmetric key pair used for signing, an access level, a name
 * and an optional map of symmetric keys for other elements. Constructors store the root key in
 * groupKey and install the key pair. attach later sets the node key from a group element, builds
 * the BTreeHeader store and clears the deprecated keys. shareKeyWith and updateKey hand keys to
 * other roles through decryptWithKey, and the signature stays cached until the key pair changes.
 * readFields and computeLength tag each field with an integer id, with level, store, public key
 * and name going to the header buffer and the other keys to the extension buffer.
 */
package app.group;

import app.fault.FacadeBaseException;
import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.Privilege;
import app.activity.Handle;
import app.codec2.Serializer;
import app.crypto.KeyPair;
import app.crypto.KeyPairGeneratorThread;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity.SessionView;
import errors.ConnectionError;
import app.group.transaction.ConfirmTransaction;
import app.lock.request.SerializableSignature;
import app.lock.request.SignatureSource;
import app.meta.api.MetaProvider;
import app.protocol.CryptoException;
import app.resources.Messages;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import protocol.BaseRuntimeException;
import sync.VersionedElement;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class Role extends Element implements Handle, SignatureSource {

	/**
	 * Created lazily by putKey or by deserialisation; while it is null no keys for other elements
	 * are known, so keyFor throws for them and shareKeysWith does nothing.
	 */
	private HashMap<ElementKey, SymmetricKey> keyMap;
	/**
	 * Root key of the group, taken from the constructors; setGroupKey replaces it only with a
	 * non-null key while this role holds its node key.
	 */
	private SymmetricKey groupKey;
	/**
	 * Kept non-null only while the level allows inviting members, as updateInviteKey enforces;
	 * shareKeyWith falls back to it when privacy is overridden.
	 */
	private SymmetricKey inviteKey;
	/**
	 * Private and public halves of the key pair, always replaced together by applyKeyPair.
	 */
	private PrivateKey keyInfo;
	private PublicKey keyChain;
	// name of role
	private String name;
	private AccessLevel level;

	@Deprecated
	private SymmetricKey legacyKey;
	@Deprecated
	private SymmetricKey backupKey;

	/**
	 * Built by setUpStore, so it stays null on a freshly constructed role until attach runs, and
	 * getStore returns null before then.
	 */
	private BTreeHeader store;

	// signature cache
	private transient SerializableSignature cachedSignature;
		
	/** initial constructors **/
	
	// special constructor for admin-role
	public Role (Element parent, SymmetricKey root, KeyPair kP) {
		// Admin roles always get GROUP_ADMIN and, unlike other roles, a fresh default backupKey,
		// which attach later discards.
		this(parent, Messages.translate("role.Administrator"), root, AccessLevel.GROUP_ADMIN, kP);
		backupKey = SymmetricKey.createDefault();
	}
	
	public Role (Element parent, String name, KeyPairGeneratorThread keygen, SymmetricKey root, AccessLevel acl) throws InterruptedException {
		// The key pair is awaited while the arguments are evaluated, before the private
		// constructor runs, so an interruption surfaces as InterruptedException before any field
		// is set.
		this(parent, name, root, acl, keygen.awaitKeyPair());
	}
	
	private Role (Element parent, String name, SymmetricKey root, AccessLevel acl, KeyPair kP) {
		// The node key is always a fresh default key; the root key passed in is kept separately in
		// groupKey.
		super(parent, SymmetricKey.createDefault(), (byte) 7);
		
		this.name = name;
		// Only checked with assertions enabled; otherwise a null root is stored as given.
		assert root != null;
		groupKey = root;
		level = acl;
		
		// Installing the key pair also leaves the signature cache empty, so the first getSignature
		// signs with this pair.
		applyKeyPair(kP);
	}

	protected final void setUpStore (GroupElement session, LockSet transaction, boolean central) throws ConnectionError {
		store = new BTreeHeader(session, transaction, central);
	}

	protected final void attach (GroupElement old, LockSet transaction) throws ConnectionError {
		attach(old, transaction, false);
	}

	protected final void attach (GroupElement old, LockSet transaction, boolean central) throws ConnectionError {
		// The node key is taken from the old group element before the store is built from that
		// same element.
		setNodeKey(old);
		setUpStore(old, transaction, central);
		
		// drop the deprecated keys
		legacyKey = null;
		backupKey = null;
	}

	public final BTreeHeader getStore () {
		return store;
	}

	@Override
	public final void reduceKey () {
		super.reduceKey();
		// After the base reduces the key, a brand-new key pair replaces the old one, which also
		// invalidates the cached signature.
		applyKeyPair(new KeyPair());
	}

	public final SymmetricKey getGroupKey () {
		return groupKey;
	}

	protected final void setGroupKey (SymmetricKey key) {
		assert hasKey();
		assert key != null;
		
		groupKey = key;
	}
	
	private void applyKeyPair(KeyPair keyPair) {

		// Dropping the cache forces getSignature to build a new signature with the new private
		// key.
		cachedSignature = null;
		
		keyInfo = keyPair.privateKey;
		keyChain = keyPair.publicKey;
	}

	public final boolean isGroupAdmin () {
		return level == AccessLevel.GROUP_ADMIN;
	}

	protected final SymmetricKey getInviteKey () {
		return inviteKey;
	}

	public final PrivateKey getKeyInfo () {
		return keyInfo;
	}

	public final SerializableSignature getSignature () {
		// Built lazily from this role, its user and the current private key, then reused until
		// applyKeyPair clears it.
		if (cachedSignature == null) cachedSignature = new SerializableSignature(this, getUser(), keyInfo);
		return cachedSignature;
	}
	
	@Deprecated
	public final SymmetricKey getLegacyKey() {
		return legacyKey;
	}

	/** functionality **/

	public final boolean renameTo (String name) {
		boolean mod;
		// Returns true only when the name actually changes; the current name must be non-null,
		// since equals is called on it.
		if (this.name.equals(name)) {
			mod = false;
		} else {	
			this.name = name;
			mod = true;
		}
		return mod;
	}

	protected final void putKey (ElementKey id, SymmetricKey key) {
		if (keyMap == null) keyMap = new HashMap<>();
		keyMap.put(id, key);
	}
	
	protected final SymmetricKey keyFor (ElementKey id) {
		SymmetricKey key;
		// This role's own element key resolves to its node key; any other id needs a non-null
		// entry in keyMap, otherwise a runtime exception is thrown instead of returning null.
		if (id.equals(elementKey)) {
			key = getKey();
		} else if (keyMap != null && keyMap.get(id) != null) {
			key = keyMap.get(id);
		} else {
			throw new BaseRuntimeException("trying to get crypto key of role " + id + " within " + this);
		}
		return key;
	}

	protected final void updateKey (GroupRoom room, NodeRef pl, ValueLeaf value) throws ConnectionError {
		try {
			// First tries the node reference's transform key; the key is confirmed to the room
			// only when the reference's status differs from this role's level.
			decryptWithKey(pl.transform);
			if (pl.status != level) sendKey(room, value);
		} catch (ConnectionError e) {
			try {
				SymmetricKey key = value.transformValue(room.getEncryptionKeyValue());
				decryptWithKey(key);
				sendKey(room, value);
			} catch (CryptoException ce) {
				throw new ConnectionError (this, ce);
			}
		}
	}

	@Override
	public final MetaProvider getMetaProvider() {
		throw new RuntimeException();
	}

	protected final void shareKeyWith (Role outer, boolean overridePrivacy) throws ConnectionError {
		// The same role receives this role's own node key. Otherwise group admins hand out the
		// mapped key through keyFor, which throws if none is mapped. Other roles can pass on only
		// their invite key, and only when overridePrivacy is set and they hold one.
		if (outer.elementKey.equals(elementKey)) { // is this role
			outer.decryptWithKey(getKey());
		} else {
			if (isGroupAdmin()) {
				outer.decryptWithKey(keyFor(outer.elementKey));
			} else if (overridePrivacy && inviteKey != null){
				outer.decryptWithKey(inviteKey);
			} else {
				throw new ConnectionError("No access to " + outer.name, outer);
			}
		}
	}
	
	/**
	 * Executes a ConfirmTransaction at once for the leaf's user and element key;
	 * FacadeBaseException escapes unchecked through SneakyThrows.
	 */
	@SneakyThrows(FacadeBaseException.class)
	private static void sendKey (GroupRoom room, ValueLeaf w) {
		new ConfirmTransaction(room, w.getUser(), w.elementKey, (byte) 0).execute();
	}

	@Deprecated
	@SneakyThrows({SerializationException.class, MessageException.class})
	protected final void shareKeysWith (Collection<Role> obj) throws ConnectionError {
		// Without a key map nothing is shared, and the entry for this role itself is skipped in
		// the loop.
		if (keyMap == null) return;
		for (Role e : obj) {
			if (!e.elementKey.equals(elementKey)) {
				// Roles without a key receive the mapped one; roles that already hold one go
				// through decrypt, which fails on another key.
				SymmetricKey niu = keyMap.get(e.elementKey);
				if (!e.hasKey()) {
					e.decryptWithKey(niu);
				} else {
					e.decrypt(niu);
				}
			}
		}
	}

	public final boolean setLevel (AccessLevel accessLevel, SymmetricKey outgoing) {
		assert outgoing != null;
		boolean mod;
		// The invite key is refreshed in both branches, so a call with an unchanged level still
		// updates or clears it; the result reports only whether the level changed, and outgoing
		// must be non-null even when the level cannot invite.
		if (level == accessLevel) {
			updateInviteKey(outgoing);
			mod = false;
		} else {
			level = accessLevel;
			updateInviteKey(outgoing);
			mod = true;
		}
		
		return mod;
	}

	protected final void downgrade (SymmetricKey outer) {
		// A level that lacks the invite privilege is first converted with toInvitor, so the
		// refresh that follows keeps outer whenever the converted level allows inviting.
		if (!level.allows(Privilege.INVITE_MEMBERS)) {
			level = level.toInvitor();
		}
		updateInviteKey(outer);
	}

	protected final void updateInviteKey (SymmetricKey outer) {
		if (level.allows(Privilege.INVITE_MEMBERS)) {
			assert outer != null;
			inviteKey = outer;
		} else {
			inviteKey = null;
		}
	}

	protected final AccessLevel getLevel () {
		return level;
	}

	public final AccessLevel getLevelFor (ElementKey id) {
		// Reports this role's level only for its own user; every other id gets NONE.
		return (id.equals(getUser()))
				? level
				: AccessLevel.NONE;
	}

	public final Role copyRole () {
		// The key map is cloned into a new HashMap that shares the key objects, and the store is
		// copied, so adding keys to the copy leaves this role's map unchanged.
		Role copy = (Role) super.copy();
		if (keyMap != null) copy.keyMap = (HashMap<ElementKey, SymmetricKey>) keyMap.clone();
		if (store != null) copy.store = store.copy();
		return copy;
	}

	@Override
	public final VersionedElement copy () {
		// Routes the generic copy through copyRole so the key map and store are duplicated too.
		return copyRole();
	}

	/** de-/serialization **/
	@Override
	public final short getTypeId () {
		return 65;
	}

	@Override
	public String toString() {
		return name + " v" + version;
	}
	
	@Override
	public final SessionView getSession () {
		throw new RuntimeException("not supported, cannot get ElementSession from Role");
	}

	// for deserialisation
	public Role () {}

	@Override
	public final int readFields (ByteBuffer buffer) {
		// After the base fields, a count byte gives the number of tagged entries; each entry
		// carries a tag and an integer id that selects which field the following bytes fill, and
		// unknown ids go to addExtraField.
		int bytesRead = super.readFields(buffer);
		final byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int fieldId = Serializer.readTag(buffer);
			int elementId = buffer.getInt();
			// The value's start position is passed to readExtraField after every entry, whether
			// its id was known or not.
			final int pos = buffer.position();
			switch (elementId) {
				case 573318762:		inviteKey = SymmetricKey.deserialize(buffer);						break;
				case -1876070948:	keyInfo = PrivateKey.decode(buffer);										break;
				case 1446899510:	keyChain = PublicKey.decode(buffer);										break;
				case -1613997840:	groupKey = SymmetricKey.deserialize(buffer);										break;
				case 3322014:		store = (BTreeHeader) BaseMessage.deserialize(buffer);					break;
				case -266779615:	name = Serializer.readString(buffer);															break;
				case 1304991983:	level = AccessLevel.read(buffer);																					break;
				/** extraneous fields, deprecated **/
				case -969134960:	backupKey = SymmetricKey.deserialize(buffer);										break;
				case 1976159546:	legacyKey = SymmetricKey.deserialize(buffer);										break;
				// Count-prefixed list of id and key pairs; it replaces any existing map.
				case -815694947:
					final int len = Serializer.readCount(buffer);
					keyMap = new HashMap<>(len);
					for (int j = 0; j < len; j++) {
						final ElementKey id = ElementKey.read(buffer);
						final SymmetricKey key = SymmetricKey.deserialize(buffer);
						keyMap.put(id, key);
					}
				break;
				default:
							addExtraField(buffer, fieldId, elementId, bytesRead);			break;
			}
			readExtraField(buffer, pos, fieldId, elementId);
		}
		return bytesRead + Byte.BYTES; // fieldCount
	}

	@Override
	public final int computeLength (ByteBuffer header, ByteBuffer ext) {
		// Both buffers first get a length placeholder. Each present field is written behind a
		// header placeholder whose length is patched after the value, and the two counts are
		// stored by writeFieldGroup and writeField at the end.
		final int bytesWritten = super.computeLength(header, ext);
		final int tagId = writeLengthPlaceholder(header);
		final int extId = writeLengthPlaceholder(ext);
		byte fieldCount = 0;
		byte extraCount = 0;

		// Null fields are left out entirely, so readFields keeps their defaults; for example, a
		// role with only level and name set writes fieldCount 2 and extraCount 0.
		if (backupKey != null) {
			final int fieldId = writeHeaderPlaceholder(ext, -969134960);
			backupKey.writeTo(ext);
			patchLength(ext, fieldId);
			extraCount++;
		}
		if (level != null) {
			final int fieldId = writeHeaderPlaceholder(header, 1304991983);
			level.write(header);
			patchLength(header, fieldId);
			fieldCount++;
		}
		if (inviteKey != null) {
			extraCount++;
			final int fieldId = writeHeaderPlaceholder(ext, 573318762);
			inviteKey.writeTo(ext);
			patchLength(ext, fieldId);
		}
		if (groupKey != null) {
			extraCount++;
			final int fieldId = writeHeaderPlaceholder(ext, -1613997840);
			groupKey.writeTo(ext);
			patchLength(ext, fieldId);
		}
		if (legacyKey != null) {
			extraCount++;
			final int fieldId = writeHeaderPlaceholder(ext, 1976159546);
			legacyKey.writeTo(ext);
			patchLength(ext, fieldId);
		}
		if (keyMap != null) {
			extraCount++;
			final int fieldId = writeHeaderPlaceholder(ext, -815694947);
			// remainder counts down once per written entry, so the assertion checks that the entry
			// set matched the size written before it.
			int remainder = keyMap.size();
			Serializer.writeCount(remainder, ext);
			for (Map.Entry<ElementKey, SymmetricKey> e : keyMap.entrySet()) {
				final ElementKey id = e.getKey();
				final SymmetricKey key = e.getValue();
				id.write(ext);
				key.writeTo(ext);
				remainder--;
			}
			assert remainder == 0;
			patchLength(ext, fieldId);
		}
		if (store != null) {
			fieldCount++;
			final int fieldId = writeHeaderPlaceholder(header, 3322014);
			store.toBytes(header);
			patchLength(header, fieldId);
		}
		if (keyInfo != null) {
			extraCount++;
			final int fieldId = writeHeaderPlaceholder(ext, -1876070948);
			keyInfo.writeTo(ext);
			patchLength(ext, fieldId);
		}
		if (keyChain != null) {
			fieldCount++;
			final int fieldId = writeHeaderPlaceholder(header, 1446899510);
			keyChain.writeTo(header);
			patchLength(header, fieldId);
		}
		if (name != null) {
			fieldCount++;
			final int fieldId = writeHeaderPlaceholder(header, -266779615);
			Serializer.writeString(name, header);
			patchLength(header, fieldId);
		}
		writeFieldGroup(header, fieldCount, tagId, bytesWritten);
		writeField(ext, extraCount, extId, bytesWritten);

		return bytesWritten + Byte.BYTES; // for field-group count
	}
}
