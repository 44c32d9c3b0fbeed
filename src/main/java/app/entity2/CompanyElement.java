/*
 * Represents a company as a file node that holds a CompanyAdmins registry, a list of welcomed ids,
 * its own generated key pair and a digest source over fresh symmetric key bytes. Unlocking goes
 * through decryptIn and assignFrom, which take this element's key either from the parent room's
 * pending list or, for an admin, from the admin's decrypted power key. afterDecrypt then either
 * starts a parent-link transaction when no power keys exist, or opens the power key chain and
 * requests metadata for each welcomed id. Admin and welcome-id edits mutate the registry and the
 * id array in place. On serialization the registry and public key go to the plain buffer and the
 * secrets to the encrypted one, while most tree operations here return fixed values or throw.
 */
package app.entity2;

import app.access.AccessLevel;
import app.access.DefaultName;
import app.access.ElementKey;
import app.access.KeyPair;
import app.access.FileName;
import app.access.FilePath;
import app.access.KeyedEntry;
import app.activity.EmptyRecord;
import app.activity.Handle;
import app.activity.Record;
import app.clearance.ClearanceListener;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity.SessionView;
import app.melvenex.MelveNex;
import app.group.CorruptAdminLinkException;
import app.group.GroupElement;
import app.group.Role;
import app.lock.request.SerializableSignature;
import app.lock.request.Signature2;
import app.meta.api.MetaProvider;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import app.sync.SyncOperation;
import sync.VersionedElement;
import sys.ArrayUtils;
import clearance2.ClearanceList;
import clearance2.GroupRoom;
import errors.ConnectionError;
import errors.ElementException;
import fetch.ResultListener;
import game.action.ItemAppendTransaction;
import game.action.ParentLinkTransaction;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import events2.ElementListener;
import lombok.SneakyThrows;
import protocol.InvalidFileNameException;
import stream.transfer.ByteArrayDigestSource;

public final class CompanyElement extends FileNode implements Handle, NodeAccessor {
	
	/**
	 * Package-visible registry of admins and their copies of this element's power key; copy
	 * replaces it with a separate copy.
	 */
	CompanyAdmins adminRegistry;
	
	/**
	 * Bytes of a symmetric key created along with this element.
	 */
	private ByteArrayDigestSource keyStore;
	/**
	 * ids this element accepts
	 */
	private ElementKey[] welcomedIds;
	
	private PrivateKey adminKey;
	private PublicKey keyPair;
	
	public CompanyElement(DefaultName name, ElementKey linkId, long linkId2, ElementKey firstAdmin, PublicKey adminKey, SessionView parent) {
		super(linkId, linkId, linkId2, parent);
		this.keyStore = new ByteArrayDigestSource(SymmetricKey.createDefault().getKeyBytes());
		this.welcomedIds = new ElementKey[0];
		// The handler has to exist before the registry, because the first admin's payload and the
		// power chain are both keyed by the handler's own key.
		this.handler = new MelveNex(this.key);
		this.adminRegistry = new CompanyAdmins(firstAdmin, adminKey, handler.getOwnKey());
		// A fresh key pair belongs to each new element; its private half signs the locator built
		// in getRootNode.
		app.crypto.KeyPair keysTmp = new app.crypto.KeyPair();
		this.adminKey = keysTmp.privateKey;
		this.keyPair = keysTmp.publicKey;
		// The name is set as pending after all key material exists.
		this.setPending(name);
	}
	
	@Override
	public final FileName getFileName() {
		return getElementName();
	}
	
	public final ByteArrayDigestSource getDigestSource() {
		return keyStore;
	}
	
	/**
	 * @return whether the given id is among the welcomed ids
	 */
	public final boolean isWelcomed(ElementKey keyId) {
		// Plain membership test; unlike accepts, it works whether or not this element is readable.
		return ArrayUtils.containsElement(welcomedIds, keyId);
	}
	
	/**
	 * Does not specify any admins.
	 */
	@Override
	public final Collection<ElementKey> collectMembers(HashSet<ElementKey> assumeScan) {
		return null;
	}
	
	/**
	 * @return ids accepted by this element. Use {@link #addWelcomeId(ElementKey)} and {@link #removeWelcomeId(ElementKey)}
	 * to manipulate them.
	 */
	public final ElementKey[] fetchRecord() {
		return welcomedIds;
	}
	
	@Override
	public final ElementKey getUser() {
		return elementKey;
	}
	
	@Override
	public final NodeAccessor getSessionElementFresh() {
		return this;
	}
	
	@Override
	public final boolean hasMatchingChild(boolean callBy, MetaProvider meta, byte... key) {
		return false;
	}
	
	@Override
	public final void forwardTo(ResultListener listener) {
		try {
			listener.onSuccess(this.getSnapshot());
		} catch (ElementException e) {
			listener.onError(e);
		}
	}
	
	@Override
	public final FilePath createSnapshot(MetaProvider meta) {
		return new FilePath(this.getElementName());
	}
	
	/**
	 * Adds (without replacing) the given id to accepted ids.
	 * @return true if a new entry was added, false if the entry was already there.
	 */
	public final boolean addWelcomeId(ElementKey ownerId) {
		int l1 = welcomedIds.length;
		// A scratch array one longer than the current one is handed to the helper, and the method
		// reports success by whether the array grew; for example, adding c to [a, b] gives length
		// 3 and returns true, while adding a leaves length 2 and returns false.
		welcomedIds = ArrayUtils.addIfAbsent(welcomedIds, ownerId, new ElementKey[welcomedIds.length+1]);
		return l1 != welcomedIds.length;
	}
	
	/**
	 * Removes the given id from the accepted ids.
	 * @return true if an entry was removed, false if there was no such entry anyway.
	 */
	public final boolean removeWelcomeId(ElementKey ownerId) {
		int l1 = welcomedIds.length;
		// An empty array is left untouched and yields false; otherwise the scratch array is one
		// shorter, so removing b from [a, b] yields [a] and returns true.
		if (welcomedIds.length > 0) {
			ElementKey[] reduced = ArrayUtils.removeElementOrNull(welcomedIds, ownerId, new ElementKey[welcomedIds.length-1]);
			// The helper gives null when the only id is removed.
			welcomedIds = reduced != null ? reduced : new ElementKey[0];
		}
		return l1 != welcomedIds.length;
	}
	
	@Override
	public final Collection<ElementKey> getAllKeys() {
		return null;
	}
	
	@Override
	public final AccessLevel getAccessLevel() {
		// Only an admin of the current session's user gets OWNER; everyone else gets NONE, with no
		// level in between.
		return isCurrentAdmin() ? AccessLevel.OWNER : AccessLevel.NONE;
	}
	
	public final boolean isCurrentAdmin() {
		// Requires a session with a room; the room's user is the identity checked.
		return isAdmin(getSession().getRoom().getUser());
	}
	
	public final boolean isAdmin(ElementKey userId) {
		assert adminRegistry.getAdmins() != null : "getAdminKeys() == null";
		return adminRegistry.getAdmins().contains(userId);
	}
	
	/**
	 * @param newAdmin
	 * @param newAdminKey
	 * @return true if the admin was added, false if it already was an admin
	 */
	public final boolean addAdmin(ElementKey newAdmin, PublicKey newAdminKey) {
		if (adminRegistry.getAdmins().contains(newAdmin)) {
			return false;
		}
		else {
			try {
				GroupRoom room = getSession().getRoom();
				// The current user must be an admin, because the key given to the new admin comes
				// from decrypting the current user's own payload with the room's encryption key.
				SymmetricKey cryptoKey = adminRegistry.getAdminPowerKey(room.getUser(), room.getEncryptionKeyValue());
				assert cryptoKey != null;
				adminRegistry.addAdmin(newAdmin, newAdminKey, cryptoKey);
				
				return true;
			} catch (CryptoException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public final boolean removeAdmin(ElementKey adminId) {
		if (adminRegistry.getAdmins().contains(adminId)) {
			// The registry asserts that at least one admin remains, so removing the last admin is
			// caught there and not here.
			adminRegistry.removeAdmin(adminId);
			
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	protected final Record createRecord(MetaProvider p) {
		return new EmptyRecord(getSession().getRoom().getTransport());
	}
	
	public final PublicKey unlockPowerKey() {
		try {
			assert adminRegistry.getPowerKeys() != null;
			
			// Opens the power chain with the handler's own key if it is still locked, then returns
			// the newest public key of the chain.
			adminRegistry.advancePowerKeys(((MelveNex) super.getHandler()).getOwnKey());
			
			// public key
			return adminRegistry.getAdminRoleKey();
			
		} catch (MessageException | SerializationException e) {
			throw new RuntimeException(e);
		}
	}
	
	public final Collection<ElementKey> getAdminIds() {
		return this.adminRegistry.getAdmins();
	}
	
	/**
	 * Not allowed.
	 */
	@Override
	public final void setName(FileName name) {
		throw new RuntimeException("trying to change name of a company elements");
	}
	
	public final DefaultName getElementName() {
		try {
			// Re-wraps the inherited file name as a DefaultName; an invalid name is turned into an
			// unchecked exception.
			return new DefaultName(super.getFileName().getName());
		} catch (InvalidFileNameException e) {
			throw new RuntimeException("should not occur");
		}
	}
	
	@Override
	public final byte getType3() {
		return 8;
	}
	
	@Override
	public final short getTypeId() {
		return 43;
	}
	
	@Override
	public final SyncOperation getSyncOperation() {
		throw new RuntimeException();
	}
	
	@Override
	public final byte[] getChildTypes() {
		return new byte[0];
	}
	
	@Override
	public final boolean isFrozen() {
		return isOwner();
	}
	
	@Override
	public final void addListener(final MetaProvider authorized, ClearanceListener listener) {
		// Reports immediately with false and keeps no reference to the listener.
		listener.onUpdate(this, false);
	}
	
	@Override
	@SneakyThrows
	public final void decryptIn(MetaProvider meta) {
		// Owners skip unlocking; others unlock from the session's room, and a missing room raises
		// ConnectionError, which SneakyThrows lets through without a throws clause.
		if (!isOwner()) {
			GroupRoom parent = getSessionInfo();
			if (parent != null) {
				assignFrom((Element) parent);
			}
			else {
				throw new ConnectionError("there is no root element to unlock this element", this);
			}
		}
	}
	
	@Override
	public final void afterDecrypt() {
		super.afterDecrypt();
		// Post-decrypt work happens only for an admin of the session's room user; other users
		// leave the element as decrypted.
		if (getSession() != null) {
			
			GroupRoom currentRoom = getSession().getRoom();
			if (currentRoom != null && isAdmin(currentRoom.getUser())) {
				
				if (adminRegistry.getPowerKeys() == null) {
					// With no power chain yet, a parent-link transaction is started.
					new ParentLinkTransaction(this, currentRoom).activate();
				}
				else {
					try {
						// Opens the existing chain with the admin's decrypted power key, then asks
						// for metadata on each welcomed id, each reported to a
						// DeferredLoadListener on this element.
						adminRegistry.advancePowerKeys(this.findAdminKey(currentRoom));
						
						// request a deferred load for every welcomed id
						for (ElementKey id : welcomedIds) {
							getMetaProvider().requestMetaWithCallback(this, new KeyPair(id), new DeferredLoadListener(this));
						}
					} catch (CryptoException | MessageException | SerializationException e) {
						// ignored
					}
				}
			}
		}
	}
	
	@Override
	@SneakyThrows
	public final void assignFrom(Element le) {
		// Already-owned elements need no key, so assigning again does nothing.
		if (isOwner()) {
			return;
		}
		
		GroupRoom parent = (GroupRoom) le;
		
		ClearanceList list = parent.getPendingList();
		// The parent's pending list is tried first; a null list is treated the same as having no
		// entry for this element.
		SymmetricKey decryptionKey = (list == null) ? null : list.findValue(elementKey);
		
		if (decryptionKey == null) {
			// Without a pending key only an admin can proceed, because the admin path needs the
			// admin's payload in the registry.
			if (!isAdmin(parent.getUser())) {
				throw new ConnectionError(this);
			}
			
			try {
				// The admin's decrypted power key unlocks this element; the element key is then
				// appended to the parent room through an ItemAppendTransaction.
				SymmetricKey adminPowerKey = this.findAdminKey(parent);
				((MelveNex) super.getHandler()).unlockWithPowerKey(this, adminPowerKey);
				assert this.isUnlocked();
				assert isOwner();
				
				KeyedEntry welcome = new KeyedEntry(this.elementKey, key);
				new ItemAppendTransaction(parent, welcome).activate();
			} catch (CryptoException e) {
				throw new ConnectionError(this, e);
			} catch (SerializationException e) {
				throw new ConnectionError(this, e);
			}
		}
		else {
			((MelveNex) getHandler()).unlockWithPowerKey(this, decryptionKey);
		}
		
		assert isOwner();
	}
	
	@Override
	public final void deliver(Element elem) throws ConnectionError {
		// Group elements are first decrypted in the usual way; only if that fails is the company's
		// power chain used to unlock the group's admin role and build a cache request from it.
		if (elem instanceof GroupElement) {
			GroupElement ge = (GroupElement) elem;
			try {
				ge.decryptInSession();
			} catch (ElementException e) {
				CompanyPowerKeys publicKey = adminRegistry.getPowerKeys();
				// Without a power chain there is no key to open the admin role, so delivery fails
				// with ConnectionError.
				if (publicKey == null) {
					throw new ConnectionError(elem);
				}
				Role role;
				try {
					role = ge.getGroupRoles().unlockAdminRole(publicKey);
				} catch (CorruptAdminLinkException corrupt) {
					throw new ConnectionError(elem, corrupt);
				}
				assert role.hasKey();
				ge.createCacheRequest(role);
			}
		}
		else {
			// Every other element type is left to the superclass.
			super.deliver(elem);
		}
	}
	
	@Override
	public final boolean accepts(ElementKey ownerId) {
		// Welcomed ids are only consulted once this element is readable; otherwise the id is
		// refused and a warning is logged.
		if (isOwner()) {
			for (ElementKey accept : welcomedIds) {
				if (accept.equals(ownerId)) {
					return true;
				}
			}
			return false;
		}
		else {
			LOG.warn("@jordan company element "+this+"cannot welcome "+ownerId+", as it is not readable itself");
			return false;
		}
	}
	
	@Override
	public final void addListener(ElementListener listener) {
		try {
			decryptInSession();
			listener.onLoaded(this);
		} catch (ElementException e) {
			listener.onError(e);
		}
	}
	
	@Override
	public final VersionedElement copy() {
		CompanyElement clone = (CompanyElement) super.copy();
		
		// The registry is replaced by its own copy so admin edits on the clone don't reach this
		// element.
		clone.adminRegistry = this.adminRegistry.copyAdmins();
		
		return clone;
	}
	
	@Override
	public final String getDisplayName() {
		return this.getElementName().getName();
	}
	
	@Override
	public final boolean isRootElement() {
		return false;
	}

	@Override
	public final boolean hasAccess(ElementKey peerId) {
		return false;
	}

	@Override
	@Deprecated
	public final void addNode(ElementKey peerId) {
		throw new RuntimeException("not supported");
	}

	@Override
	public final boolean removeNode(ElementKey peerId) {
		throw new RuntimeException("not supported");
	}

	private Signature2 cachedLocator;
	
	@Override
	public final Signature2 getRootNode() {
		// Built once from the element key and the private key, then reused; readFields does not
		// reset it.
		if (cachedLocator == null) {
			cachedLocator = new SerializableSignature(elementKey, adminKey);
		}
		return cachedLocator;
	}

	@Override
	public final Signature2 getParentNode() {
		GroupRoom room = getSession().getRoom();
		// Admins get the room's transport as their parent node; everyone else gets null.
		return (isAdmin(room.getUser())) ? room.getTransport()  : null;
	}
	
	public final void startPowerKey(SymmetricKey cryptoKey) throws MessageException, SerializationException {
		try {
			// Unlocks the element with the given key only if it is still locked; failures become
			// unchecked exceptions.
			if (!this.isUnlocked()) {
				((MelveNex) super.getHandler()).unlockWithPowerKey(this, cryptoKey);
			}
		} catch (ConnectionError | SerializationException e) {
			throw new RuntimeException(e);
		}
		
		assert adminRegistry.getPowerKeys() != null;
		
		// The chain must be open before changePowerKey, which asserts that its key is available.
		this.adminRegistry.advancePowerKeys(cryptoKey);
		assert adminRegistry.hasPowerKeys();
		
		((MelveNex) super.getHandler()).rekey(key, null);
		
		// After the handler is rekeyed, its new own key is pushed into every admin payload and a
		// new chain key pair is added.
		adminRegistry.changePowerKey(((MelveNex) super.getHandler()).getOwnKey());
	}
	
	/**
	 * Does access to role key but does not lock/unlock the element itself.
	 * Also does not check whether element is not yet guarded.
	 */
	public final SymmetricKey findAdminKey(GroupRoom room) throws CryptoException {
		// Only decrypts the admin's payload with the room's encryption key; the element itself
		// stays locked or unlocked as it was.
		assert isAdmin(room.getUser());
		
		SymmetricKey adminPowerKey = adminRegistry.getAdminPowerKey(room.getUser(), room.getEncryptionKeyValue());
		
		return adminPowerKey;
	}
	
	public final boolean initAdminKeys(GroupRoom room) {
		assert isOwner();
		
		try {
			// Creates a power chain keyed by the admin's decrypted key only when none exists; true
			// means one was created by this call.
			if (adminRegistry.getPowerKeys() == null) {
				adminRegistry.initPowerKeys(this.findAdminKey(room));
				
				assert adminRegistry.getPowerKeys() != null;
				return true;
			}
			return false;
		} catch (CryptoException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final boolean isLocal() {
		return false;
	}
	
	
	public CompanyElement() {}
	
	@Override
	public final int readFields(ByteBuffer buffer) {
		int level = super.readFields(buffer);
		byte fieldCount = buffer.get();
		// Same tagged-field loop as in the registry; the private key, key store and welcomed ids
		// are read here only after the encrypted part has been supplied by the superclass path.
		for (int i = 0; i < fieldCount; i++) {
			int length = Serializer.readFieldLength(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			switch (fieldId) {
				case -1912143806:
					keyStore = ByteArrayDigestSource.read(buffer);
					break;
				case -1876070948:
					adminKey = new PrivateKey(buffer);
					break;
				case -1423461020:
					adminRegistry = (CompanyAdmins) BaseMessage.readMessage(buffer);
					break;
				case -1237460524: {
					int size = Serializer.readSize(buffer);
					// The array is sized from the stored count, so an empty list reads back as a
					// zero-length array and not null.
					welcomedIds = new ElementKey[size];
					for (int j = 0; j < size; j++) {
						ElementKey id = ElementKey.read(buffer);
						welcomedIds[j] = id;
					}
					break;
				}
				case 1446899510:
					keyPair = PublicKey.decode(buffer);
					break;
				default:
					skipField(buffer, length, fieldId, level);
					break;
			}
			checkFieldEnd(buffer, position, length, fieldId);
		}
		return level + 1;
	}
	
	/**
	 * The admin registry and the public key go to the plain buffer,
	 * key store, welcomed ids and private key to the encrypted one.
	 */
	@Override
	public final int computeLength(ByteBuffer buffer, ByteBuffer encryptedBuffer) {
		byte encryptedFieldCount = 0;
		int level = super.computeLength(buffer, encryptedBuffer);
		int start = beginFields(buffer);
		int encryptedStart = beginEncryptedFields(encryptedBuffer);
		// Plain and encrypted fields are counted separately, because each buffer gets its own
		// field count in endFields and endEncryptedFields.
		byte fieldCount = 0;
		if (adminRegistry != null) {
			fieldCount++;
			int mark = beginField(buffer, -1423461020);
			adminRegistry.toBytes(buffer);
			endField(buffer, mark);
		}
		if (keyStore != null) {
			encryptedFieldCount++;
			int mark = beginField(encryptedBuffer, -1912143806);
			keyStore.writeTo(encryptedBuffer);
			endField(encryptedBuffer, mark);
		}
		if (welcomedIds != null) {
			encryptedFieldCount++;
			int mark = beginField(encryptedBuffer, -1237460524);
			// Writes the count first and then each id in order, matching the array rebuilt in
			// readFields.
			Serializer.writeSize(welcomedIds.length, encryptedBuffer);
			for (ElementKey id : welcomedIds) {
				id.write(encryptedBuffer);
			}
			endField(encryptedBuffer, mark);
		}
		if (adminKey != null) {
			encryptedFieldCount++;
			int mark = beginField(encryptedBuffer, -1876070948);
			adminKey.writeTo(encryptedBuffer);
			endField(encryptedBuffer, mark);
		}
		if (keyPair != null) {
			fieldCount++;
			int mark = beginField(buffer, 1446899510);
			keyPair.writeTo(buffer);
			endField(buffer, mark);
		}
		endFields(buffer, fieldCount, start, level);
		endEncryptedFields(encryptedBuffer, encryptedFieldCount, encryptedStart, level);
		return level + 1;
	}
	
}
