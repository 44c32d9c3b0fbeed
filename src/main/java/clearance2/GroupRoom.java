/*
 * Holds a password-protected group room element: its membership stores, clearance lists and keys,
 * and the tagged binary form of those fields. The constructor seeds the access list, key map and
 * pending list, and registers a clearance registry child. readFields and computeLength give each
 * field a fixed tag, with status and secret in the main section and every other field in the extra
 * section. canRead, canWrite and getAllMemberIdSet each consult a different subset of the
 * membership stores, so one id can pass one check and fail another. Keys flow through the
 * PasswordKeys handler: login or authenticate unlocks it, and decryptIn or afterDecrypt set its
 * current key.
 */
package clearance2;

import app.fault.FacadeBaseException;
import app.action.ActionContext;
import app.action.WatchException;
import app.activity.IdentRecord;
import app.activity.Record;
import app.clearance.ClearanceListener;
import app.codec2.ValueUtils;
import app.codec2.Serializer;
import app.collections.ChainedCollection;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity.SessionView;
import app.entity.UserSession;
import app.entity2.BaseEntry;
import app.entity2.FileNode;
import app.entity2.SecureElement;
import app.melvenex.PasswordKeys;
import app.group.NodeRef;
import app.group.transaction.DeclineMembershipTransaction;
import app.group2.InvitationDeclineCommand;
import app.keyset.MemberRecord;
import app.keys.KeyGrant;
import app.lock.request.SerializableSignature;
import app.meta.api.MetaProvider;
import app.metadata.PasswordVerifier;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.serial.reader.SerializationException;
import app.sync.SyncOperation;
import app.transaction.LockSet;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import fetch.ResultListener;
import events2.ElementListener;
import app.access.AccessLevel;
import app.access.CodeSets;
import app.access.ElementKey;
import app.access.FileName;
import app.access.FilePath;
import app.access.KeyPair;
import app.access.KeyedEntry;
import app.access.LoginName;
import app.access.Privilege;
import protocol.BaseRuntimeException;
import protocol.SilentRuntimeException;
import sync.VersionedElement;
import transaction2.BatchLookupTransaction;
import tree.KeyFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import lombok.SneakyThrows;

/**
 * Group room whose key handler is a PasswordKeys built from a user name and password. Membership
 * is spread over the access list, the pending list, memberRefs, and the deprecated legacy entries
 * and legacy map.
 */
public class GroupRoom extends FileNode implements ActionContext {

    /**
     * Optional string, written under its own tag only when non-null; it changes only through
     * setIndexId or readFields.
     */
    private String indexId;
    
    /**
     * Verifier built from the user name and password; setSecret only replaces it after assertions
     * check that it matches those credentials.
     */
    private PasswordVerifier secret;

    /**
     * Paired with getUser() to build the cached transport signature; written only when non-null.
     */
    private PrivateKey encryptionKey;

    /**
     * Built lazily by getTransport and never written by computeLength; it keeps the user and key
     * that were current at its first use.
     */
    private transient SerializableSignature cachedSignature;

    /**
     * Created on demand by the synchronized getExtraSet; its entries count as members in
     * getAllMemberIdSet.
     */
    private GroupClearances extraSet;

    /**
     * canRead looks type 35 ids up in this list, and updateMember fetches every one of its keys.
     */
    private ClearanceList pendingList;

    /**
     * Package-visible so SyncListener can read it. Its keys are the only ids that pass canWrite,
     * and its first grant is the default role.
     */
    ClearanceSet accessList;

    /**
     * Per-id private keys read through getKeyFor; null there when this map is absent.
     */
    private ClearanceMap keyMap;

    /**
     * clearOwnerId sets this to null, and computeLength then writes no owner field.
     */
    private ElementKey ownerId;

    /**
     * Members for which an invitation check has already been scheduled.
     */
    private HashSet<ElementKey> pendingRetries;

    /**
     * The list can hold several records for one member id; removeLegacyEntries keeps removing
     * until none is left.
     */
    @Deprecated
    private ArrayList<MemberRecord> legacyEntries;

    /**
     * Package-visible so SyncListener can scan the records; addMember also puts each key into the
     * slots.
     */
    HashMap<ElementKey,NodeRef> memberRefs;

    /**
     * 4 when active, -1 when unset.
     */
    private byte status;

    /**
     * Created on the first addLegacyMapping; its keys count as members in canRead and
     * getAllMemberIdSet.
     */
    @Deprecated
    private HashMap<ElementKey,ElementKey> legacyMap;

	/**
	 * When set, getUser returns this instead of the superclass user.
	 */
	private ElementKey rootId;
	
	/**
	 * The membership collections are copied so the copy can change membership without touching
	 * this room. The ArrayList and HashMap clones are shallow, so the keys, records and NodeRefs
	 * inside them stay shared.
	 */
	@Override
	public final VersionedElement copy() {
        GroupRoom x = (GroupRoom) super.copy();
        x.accessList = accessList == null ? null : accessList.copy();
        x.keyMap = keyMap == null ? null : keyMap.copy();
        x.pendingList = pendingList == null ? null : pendingList.copy();
        x.extraSet = extraSet == null ? null : extraSet.copy();
        x.legacyEntries = (ArrayList) (legacyEntries == null ? null : legacyEntries.clone());
        x.memberRefs = (HashMap) (memberRefs == null ? null : memberRefs.clone());
        x.legacyMap = (HashMap) (legacyMap == null ? null : legacyMap.clone());
        return x;
    }

	@Override
	public final FileNode asNode() {
        return null;
    }
	
	/**
	 * Goes through cloneRoom, which casts the superclass parent to GroupRoom and rethrows a
	 * deleted parent as an unchecked exception.
	 */
	@Override
	public final Element getParentElement() {
        return cloneRoom();
    }
	
	@Override
	public final Collection getAllKeys() {
		return null;
	}

    /**
     * The room starts with the default role in its access list, an empty key map and an empty
     * pending list, and status 4 when active or -1 otherwise. The handler is built from the same
     * user name and password as the secret, plus the inherited key.
     */
    public GroupRoom(LockSet context, boolean active, ElementKey ownerId, LoginName userName, String password,
            ElementKey parentId, ElementKey elementId, long timestamp, PrivateKey encryptionKey, KeyedEntry defaultRole,
            SessionView session) {
        super(elementId, parentId, timestamp, session);
        secret = new PasswordVerifier(userName, password);
        this.encryptionKey = encryptionKey;
        this.ownerId = ownerId;
        status = active ? (byte) 4 : (byte) -1;
        accessList = new ClearanceSet(defaultRole);
        keyMap = new ClearanceMap();
        pendingList = new ClearanceList();
        handler = new PasswordKeys(userName, password, key);
        // Slot 0 holds the user's own element (elementId); the room's key is parentId (see Element).
        getSlots().insertChild(elementId, 0);
        // The new clearance registry is always linked as a child. It is added to the lock set only
        // when one is given, so a null context leaves it referenced by key alone.
        security.clearance.ClearanceList registry = new security.clearance.ClearanceList(this);
        getSlots().addChild(registry.elementKey);
        if (context != null) {
            context.addElement(registry);
        }
    }

	@Override
	public final byte[] getChildTypes() {
		// A fresh array is built on each call, so a caller that changes it does not affect later
		// calls.
		return new byte[] {(byte) 0x0b, (byte) 0x0c, (byte) 0x0d, (byte) 0x0e, 0x24, 0x23};
	}

	@Override
	public final boolean isBusinessGroup() {
		return false;
	}

	@Override
	public final Collection<ElementKey> fetchChildren(boolean flag, byte... tags) {
        // The flag is ignored; the call forwards with no meta provider.
        return collectChildren(flag, null, tags);
    }

    @Override
    public final Collection<ElementKey> collectChildren(boolean purge, MetaProvider meta, byte... tags) {
        // purge, meta and tags are ignored. The result is the user and the access list keys, then
        // getAllMemberIdSet, with no deduplication between the two parts.
        ArrayList<ElementKey> l = getAllMemberIds();
        l.addAll(getAllMemberIdSet());
        return l;
    }

    @Override
    public final GroupRoom getSessionInfo() {
        return this;
    }

    @Override
	public final BaseEntry findChild(KeyFilter keyFilter) {
        // Unsupported for rooms; every call throws.
        throw new RuntimeException();
    }

	@Override
	public final boolean isValid() {
		return false;
	}

	@Override
	public final boolean canRead(ElementKey userId) {
        // Only type C and type 35 ids are meaningful here, checked by assertion only. Type 35 ids
        // are looked up among pending requests; all others must be in the legacy entries, memberRefs
        // or the legacy map.
        assert userId.isTypeC() || userId.isType35() : "notion of membership does not make sense for " + userId;
        return userId.isType35() ? pendingList.getKeys().contains(userId) : getLegacyEntry(userId) != null || getMember(userId) != null || getLegacyMapping(userId) != null;
    }

    @Override
    public final boolean canUseAll(ElementKey ids[]) throws WatchException, InterruptedException {
        try {
            return getSession().getClearanceManager().canAccess(this, ids);
        } catch (ElementException e) {
            throw new WatchException(e);
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot each create and store a separate
     * set.
     */
    public final synchronized GroupClearances getExtraSet() {
        if (extraSet == null) {
            extraSet = new GroupClearances();
        }
        return extraSet;
    }

    /**
     * Returns the superclass parent cast to GroupRoom; it does not copy anything.
     * ElementDeletedException becomes BaseRuntimeException, and a parent of another type throws
     * ClassCastException.
     */
    public final GroupRoom cloneRoom() {
        try {
            return (GroupRoom) super.getParentElement();
        } catch (ElementDeletedException e) {
            throw new BaseRuntimeException(e);
        }
    }

    @Override
    public final boolean canWrite(ElementKey userId) {
        // Write access means an entry in the access list; members held only in memberRefs or the
        // legacy stores fail this check.
        return accessList.containsKey(userId);
    }

    public final PasswordKeys getSettings() {
        return (PasswordKeys) super.getHandler();
    }

    public final boolean isStatusUnset() {
        return status == -1;
    }

    @Override
    public final SyncOperation getSyncOperation() {
        // Rooms have no sync operation; calls throw SilentRuntimeException.
        throw new SilentRuntimeException();
    }

    @Override
    public final byte getType3() {
        return 0x0b;
    }

    @Override
    public final FileName getFileName() {
        return FileName.GROUP;
    }

    /** A room's name is fixed. */
    @Override
    public final void setName(FileName name) {
        throw new SilentRuntimeException();
    }

	@Override
	public final ElementKey getUser() {
    	return rootId == null ? super.getUser() : rootId;
    }

    @Deprecated
    public final MemberRecord getLegacyEntry(ElementKey memberId) {
        if (legacyEntries != null) {
            Iterator<MemberRecord> it = legacyEntries.iterator();
            while (it.hasNext()) {
                MemberRecord record = it.next();
                if (record.getMemberId().equals(memberId)) {
                    return record;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @SneakyThrows(FacadeBaseException.class)
    public final void updateMember(ElementKey memberId) {
        // The slot check runs first. canRead asserts that the id is type C or 35, so with
        // assertions on, other ids fail here unless they are already in the slots.
        if (this.getSlots().contains(memberId) || canRead(memberId)) {
            if (memberId.matchesType((byte) 14)) {
            	new InvitationDeclineCommand(this, memberId).execute();
            } else {
            	new DeclineMembershipTransaction(this, memberId).execute();
            }
        }
        if (pendingList != null && (memberId.isType36() || memberId.isType12())) {
            // Each fetch reports to its own visitor, which carries the member id.
            for (ElementKey reqId_ : pendingList.getKeys()) {
                getMetaProvider().fetch(this, new KeyPair(reqId_), new MembershipVisitor(this, memberId));
            }
        }
    }

    @SneakyThrows(FacadeBaseException.class)
    public final void kickIfNeeded(ElementKey userId) {
        if (canWrite(userId)) {
            new BatchLookupTransaction(this).execute();
        }
    }

    @Override
    public final FilePath createSnapshot(MetaProvider meta) {
        return new FilePath();
    }

    @Override
    public final ElementKey[] collectKeys(int i) {
        // Returns an array of i - 1 null entries. i must be at least 1, because 0 gives a negative
        // size and throws NegativeArraySizeException.
        return new ElementKey[i - 1];
    }

    @Override
    public final void forwardTo(ResultListener l) {
        // Reports an empty path to the listener at once, the same result that createSnapshot
        // returns.
        l.onSuccess(new FilePath());
    }

    @Override
    public final ElementKey getNodeKey() {
        return null;
    }

    @Override
    protected final Record decrypt(MetaProvider meta) {
        // The record wraps the transport signature, building the signature first if needed.
        return new IdentRecord(getTransport());
    }

    public final Collection<ElementKey> getAccessMembers() {
        // Never null: an absent access list yields an empty set.
        return accessList == null ? Collections.emptySet() : accessList.getKeys();
    }

    @Override
    public final FileNode resolveNode(MetaProvider meta) {
        return null;
    }

    public final SerializableSignature getTransport() {
        // Built once from getUser() and encryptionKey; later changes to either leave the cached
        // value unchanged.
        if (cachedSignature == null) {
            cachedSignature = new SerializableSignature(getUser(), encryptionKey);
        }
        return cachedSignature;
    }

    @Override
    protected final SymmetricKey createNode(MetaProvider m) {
        throw new SilentRuntimeException();
    }

    public final Collection<ElementKey> getAllMemberIdSet() {
        // Result order is: slot keys of code set C, then legacy entries, memberRefs keys, legacy map
        // keys and extra set entries. Each id is kept once, at its first position. The contains
        // check on every add makes this quadratic in the member count.
        ChainedCollection<ElementKey> list = new ChainedCollection<ElementKey>();
        list.addAll(getSlots().childListByKeys(CodeSets.codeSetC));
        if (legacyEntries != null) {
            Iterator<MemberRecord> it = legacyEntries.iterator();
            while (it.hasNext()) {
                MemberRecord mr = it.next();
                // Example: the slots give [A], the legacy entries give A and B, and memberRefs
                // gives B and C; the result is [A, B, C].
                if (!list.contains(mr.getMemberId())) {
                    list.add(mr.getMemberId());
                }
            }
        }
        if (memberRefs != null) {
            Iterator<ElementKey> it = memberRefs.keySet().iterator();
            while (it.hasNext()) {
                ElementKey uid = it.next();
                if (!list.contains(uid)) {
                    list.add(uid);
                }
            }
        }
        if (legacyMap != null) {
            Iterator<ElementKey> it = legacyMap.keySet().iterator();
            while (it.hasNext()) {
                ElementKey mid = it.next();
                if (!list.contains(mid)) {
                    list.add(mid);
                }
            }
        }
        if (extraSet != null) {
            Iterator<ElementKey> it = extraSet.iterator();
            while (it.hasNext()) {
                ElementKey uid = it.next();
                if (!list.contains(uid)) {
                    list.add(uid);
                }
            }
        }
        return list;
    }

    /**
     * For the room's own user the result is every grant in the access list; for any other id it is
     * at most that id's link key. Null means no roles: for the user, the access list is absent;
     * for others, there is no grant or no link key. The non-user branch requires accessList to be
     * set.
     */
    public final KeyedEntry[] getRoles(ElementKey userId) {
        KeyedEntry[] roles = null;
        // Only type G ids are expected; with assertions off, other ids are looked up anyway.
        assert userId.isTypeG();
        if (userId.equals(getUser())) {
            if (accessList != null) {
                roles = accessList.getGrants();
            }
        } else {
            KeyGrant grant = accessList.getEntry(userId);
            if (grant != null && grant.getLinkKey() != null) {
                roles = new KeyedEntry[] {grant.getLinkKey()};
            }
        }
        return roles;
    }

    @Override
    public final boolean isReadable() {
        // Only the owner can read the room; getAccessLevel uses the same test to choose OWNER or
        // NONE.
        return isOwner();
    }

    @Override
    public final Collection<ElementKey> collectMembers(HashSet<ElementKey> hashSet) {
        return null;
    }

    public final PrivateKey getKeyFor(ElementKey id) {
        // Null when the key map is absent or holds no value for the id.
        return keyMap == null ? null : keyMap.findValue(id);
    }

    @Override
    public final boolean isRootElement() {
        return false;
    }

    public final PrivateKey getEncryptionKeyValue() {
        return encryptionKey;
    }

    @Override
    public final AccessLevel getAccessLevel() {
        return isOwner() ? AccessLevel.OWNER : AccessLevel.NONE;
    }

    @Override
    public final void collectRefs(Set<KeyPair> set) {
        // Adds one reference pair for the effective user, which is rootId when that is set.
        set.add(new KeyPair(getUser()));
    }

    @Override
    public final ElementKey findKey(MetaProvider meta, Set<ElementKey> set, Set<ElementKey> same) {
        throw new SilentRuntimeException();
    }

    @Override
    public final short getTypeId() {
        return (short) 0x0004;
    }

    public final ElementKey getOwnerId() {
        return ownerId;
    }

    /**
     * Only the in-memory id is dropped; the next computeLength writes no owner field.
     */
    public final void clearOwnerId() {
        ownerId = null;
    }

    @Deprecated
    public final void addLegacyMapping(ElementKey k, ElementKey v) {
        if (legacyMap == null) {
            legacyMap = new HashMap<ElementKey,ElementKey>();
        }
        legacyMap.put(k, v);
    }

    @Deprecated
    public final ElementKey getLegacyMapping(ElementKey external) {
        return legacyMap != null ? legacyMap.get(external) : null;
    }

    @Override
    public final boolean isPublic() {
        return false;
    }

    @Override
    public final void assignFrom(Element org) {
        throw new SilentRuntimeException();
    }

    @Override
    public final boolean canAccess(ElementKey id) throws WatchException, InterruptedException {
        try {
            ElementKey slot = getSlots().getChild((byte) 10);
            if (slot == null) {
                return false;
            } else {
                // The cast assumes the code 10 slot holds a security clearance list.
                security.clearance.ClearanceList deed = (security.clearance.ClearanceList) getMetaProvider().requestMetaSync(this, new KeyPair(getUser(), slot), true);
                return deed.get(id) != null;
            }
        } catch (ElementException ex) {
            throw new WatchException(ex);
        }
    }

    public final ElementKey[] getInvitableMembers() {
        ArrayList<ElementKey> list = new ArrayList<ElementKey>();
        // Collects the node ids, not the map keys, of members whose status allows inviting others.
        // The array is empty when memberRefs is absent.
        if (memberRefs != null) {
            Iterator<NodeRef> it = memberRefs.values().iterator();
            while (it.hasNext()) {
                NodeRef ref = it.next();
                if (ref.status.allows(Privilege.INVITE_MEMBERS)) {
                    list.add(ref.nodeId);
                }
            }
        }
        return list.toArray(new ElementKey[list.size()]);
    }

    @Deprecated
    public final void removeLegacyEntries(ElementKey id) {
        if (legacyEntries != null) {
            MemberRecord entry = getLegacyEntry(id);
            while (entry != null) {
                legacyEntries.remove(entry);
                entry = getLegacyEntry(id);
            }
        }
    }

    @Override
    public final boolean isFrozen() {
        return true;
    }

    public final SecureElement getSuperRoom() throws ElementException {
        return (SecureElement) super.getSessionElement();
    }
    
    public final SecureElement getSecondaryElement() {
        return (SecureElement) super.getSessionElementFresh();
    }

    /**
     * The key is checked against the handler's user key first, so a wrong key throws
     * ConnectionError before anything is unlocked.
     */
    public final void authenticate(final SymmetricKey key) throws ConnectionError, SerializationException {
    	PasswordKeys keys = (PasswordKeys) super.getHandler();
        if (!keys.userKey.verify(key)) {
            throw new ConnectionError("Wrong username and/or password", this);
        }
        keys.unlockWithUserKey(this, key);
    }

    /**
     * Returns the key that the handler derives from the credentials; any error comes from the
     * handler.
     */
    public final SymmetricKey login(LoginName userName, String password) throws ConnectionError, SerializationException {
        return ((PasswordKeys) super.getHandler()).unlockWithCredentials(this, userName, password);
    }
    
    @Override
    public final void decryptIn(MetaProvider meta) throws ConnectionError {
        try {
            final SymmetricKey key = getSession().getRoom().key;
            PasswordKeys handlr_ = (PasswordKeys) super.getHandler();
            handlr_.setCurrentKey(this, key);
        } catch (SerializationException x) {
            assert isOwner();
        }
    }

	@Override
	public final void afterDecrypt() {
		PasswordKeys pk = (PasswordKeys) super.getHandler();
		// Falls back to the room's own key only when no current key was set. Failures are wrapped as
		// unchecked exceptions because this override declares none.
		if (pk.currentKey == null) {
			try {
				pk.setCurrentKey(this, key);
				// With assertions on, this checks that setCurrentKey really stored a key.
				assert(pk.currentKey != null);
			} catch (ConnectionError e) {
				throw new BaseRuntimeException(e);
			} catch (SerializationException e) {
				throw new BaseRuntimeException(e);
			}
		}
	}

    
    public final String getIndexId() {
        return indexId;
    }

	public final void setIndexId(final String s) {
        indexId = s;
    }

	/**
	 * Sets the same value that an active constructor call gives, so isStatusUnset then returns
	 * false.
	 */
	public final void setStatusActive() {
        status = 4;
    }

    /**
     * The preconditions are checked only by assertions: the verifier is non-null, equals one built
     * from the credentials, and is accepted by the handler. With assertions off, any verifier is
     * stored.
     */
    public final void setSecret(LoginName userName, String password, PasswordVerifier sc) {
        assert (sc != null);
        assert new PasswordVerifier(userName, password).equals(sc);
        assert ((PasswordKeys) super.getHandler()).verifyCredentials(userName, password);
        this.secret = sc;
    }

    public final PasswordVerifier getSecret() {
        return secret;
    }

    /**
     * Sets flag 4 in bits and returns nothing; it does not test the flag.
     */
    public final void hasCryptoKey() {
        this.bits = ValueUtils.setFlag(bits, (byte) 4, true);
    }

    /**
     * Null when memberRefs is absent or has no entry for the id.
     */
    public final NodeRef getMember(ElementKey creator) {
        return memberRefs == null ? null : memberRefs.get(creator);
    }

    /**
     * Creates memberRefs on first use and replaces any earlier reference for the same creator.
     */
    public final void addMember(ElementKey creator, NodeRef d) {
        if (memberRefs == null) {
            memberRefs = new HashMap<ElementKey,NodeRef>();
        }
        // The creator's key goes into the slots as well as into memberRefs; removeMemberRef removes
        // only the map entry.
        this.getSlots().addChild(creator);
        memberRefs.put(creator, d);
    }

    public final NodeRef removeMemberRef(ElementKey creator) {
        return memberRefs == null ? null : memberRefs.remove(creator);
    }
    
    /**
     * Leaves every field at its default, so status is 0 and the lists are null until readFields
     * sets them.
     */
    public GroupRoom() {
    	
    }

    @Override
    public final void deliver(Element e) throws ConnectionError {
        if ((isOwner() && (!e.isReadable())) || (!e.isOwner())) {
            super.deliver(e);
        }
    }

    /**
     * Looks up the member's relations once per member while logged in to a user session.
     */
    public final synchronized void scheduleInviteRetry(ElementKey memberId) {
        SessionView serv = getSession();
        // Other session types get no lookup, and nothing is recorded for them.
        if (serv instanceof UserSession) {
            if (pendingRetries == null) {
                pendingRetries = new HashSet<ElementKey>();
            }
            // No code here removes ids from pendingRetries. A later call for the same member,
            // including one from RetryTask, therefore does nothing.
            if (pendingRetries.add(memberId)) {
                ((UserSession) getSession()).getRemoteCallService().handleJob(new SyncListener(this, memberId, serv), getTransport());
            }
        }
    }

	@Override
	public final void addListener(ElementListener listener) {
		try {
			// decryptIn runs before the listener is told. A ConnectionError goes to errorOccurred
			// instead of elementArrived.
			decryptIn(getMetaProvider());
			listener.elementArrived(this);
		} catch (ConnectionError e) {
			listener.errorOccurred(e);
		}
	}

	@Override
	public final void addListener(MetaProvider meta, ClearanceListener listener) {
		// Not supported: with assertions on this fails, and otherwise the listener is ignored.
		assert(false);
	}

	public final ClearanceSet getAccessList() {
        return accessList;
    }

    public final ClearanceList getPendingList() {
        return pendingList;
    }

    public final void setPendingList(ClearanceList pendingList) {
        this.pendingList = pendingList;
    }

    @Deprecated
    public final boolean removeLegacyMapping(ElementKey requestId) {
        return legacyMap != null && legacyMap.remove(requestId) != null;
    }

    public final Collection<ElementKey> getPendingMembers() {
        // Never null: an empty list is returned when no pending list is set.
        return pendingList == null ? Collections.<ElementKey> emptyList() : pendingList.getKeys();
    }

	/**
	 * The user comes first, followed by the access list keys, and the capacity fits exactly those.
	 * The user is not removed if it also appears in the access list.
	 */
	public final ArrayList<ElementKey> getAllMemberIds() {
        Collection<ElementKey> localIds = getAccessMembers();
        ArrayList<ElementKey> ids = new ArrayList<ElementKey>(localIds.size() + 1);
        ids.add(getUser());
        ids.addAll(localIds);
        return ids;
    }

    public final KeyedEntry getDefaultRole() {
        // Requires the access list to be set.
        return accessList.getFirstGrant();
    }

    // Fields are tagged by id; tags that are not known here go to skipField.
    @Override
    public final int readFields(ByteBuffer buffer) {
        // Reads the superclass part, then a one-byte field count. Each field is a length, an int
        // tag and a body, and checkFieldEnd runs after each one with its start position. Fields
        // not present keep their current values. Returns base + 1.
        int base = super.readFields(buffer);
        // The count is a signed byte, so at most 127 fields can be read.
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readLength(buffer);
            int tag = buffer.getInt();
            int position = buffer.position();
            switch (tag) {
                case -1876070948:
                    encryptionKey = new PrivateKey(buffer);
                    break;
                case -1484401125:
                    secret = PasswordVerifier.read(buffer);
                    break;
                // Each entry is a key followed by its value, and the map replaces any earlier one.
                case -1421856128: {
                    int count = Serializer.readSize(buffer);
                    legacyMap = new HashMap<>(count);
                    for (int n = 0; n < count; n++) {
                        ElementKey key = ElementKey.read(buffer);
                        ElementKey value = ElementKey.read(buffer);
                        legacyMap.put(key, value);
                    }
                    break;
                }
                case -1412832805:
                    pendingList = (ClearanceList) BaseMessage.deserialize(buffer);
                    break;
                // Each key is followed by a NodeRef decoded by the generic deserializer.
                case -1152064864: {
                    int count = Serializer.readSize(buffer);
                    memberRefs = new HashMap<>(count);
                    for (int n = 0; n < count; n++) {
                        ElementKey key = ElementKey.read(buffer);
                        NodeRef value = (NodeRef) BaseMessage.deserialize(buffer);
                        memberRefs.put(key, value);
                    }
                    break;
                }
                case -1134700820:
                    extraSet = (GroupClearances) BaseMessage.deserialize(buffer);
                    break;
                case -87900783:
                    keyMap = (ClearanceMap) BaseMessage.deserialize(buffer);
                    break;
                case 106164915:
                    rootId = ElementKey.read(buffer);
                    break;
                case 739029515:
                    indexId = Serializer.readString(buffer);
                    break;
                case 1402172253: {
                    int count = Serializer.readSize(buffer);
                    legacyEntries = new ArrayList<>(count);
                    // Records are added in stream order, so duplicate records survive a round
                    // trip.
                    for (int n = 0; n < count; n++) {
                        MemberRecord entry = MemberRecord.read(buffer);
                        legacyEntries.add(entry);
                    }
                    break;
                }
                case 1959128368:
                    status = Serializer.readByte(buffer);
                    break;
                case 1960031167:
                    ownerId = ElementKey.read(buffer);
                    break;
                case 2047171145:
                    accessList = ClearanceSet.read(buffer);
                    break;
                default:
                    skipField(buffer, length, tag, base);
                    break;
            }
            checkFieldEnd(buffer, position, length, tag);
        }
        return base + 1;
    }

    // Status and secret go to the main buffer, all optional fields to the extra buffer.
    @Override
    public final int computeLength(ByteBuffer buffer, ByteBuffer extra) {
        // Writes the fields rather than only measuring them, and returns base + 1. Each optional
        // field is written only when non-null and counted in extraCount, which endExtraSection
        // records, so the count must match the fields actually written.
        byte fixedCount = 1;
        int base = super.computeLength(buffer, extra);
        byte extraCount = 0;
        int fixedStart = beginSection(buffer);
        int extraStart = beginExtraSection(extra);
        if (pendingList != null) {
            int mark = beginField(extra, -1412832805);
            pendingList.toBytes(extra);
            endField(extra, mark);
            // Assigns 1 rather than incrementing, so this block must stay the first counted field.
            extraCount = 1;
        }
        if (ownerId != null) {
            extraCount++;
            int mark = beginField(extra, 1960031167);
            ownerId.writeTo(extra);
            endField(extra, mark);
        }
        if (indexId != null) {
            extraCount++;
            int mark = beginField(extra, 739029515);
            Serializer.writeString(indexId, extra);
            endField(extra, mark);
        }
        if (legacyEntries != null) {
            extraCount++;
            int mark = beginField(extra, 1402172253);
            // size counts down as entries are written, and the assertion checks that the written
            // count matches the size prefix.
            int size = legacyEntries.size();
            Serializer.writeSize(size, extra);
            for (MemberRecord entry : legacyEntries) {
                entry.write(extra);
                size--;
            }
            assert size == 0;
            endField(extra, mark);
        }
        if (legacyMap != null) {
            extraCount++;
            int mark = beginField(extra, -1421856128);
            int size = legacyMap.size();
            Serializer.writeSize(size, extra);
            for (Map.Entry<ElementKey, ElementKey> entry : legacyMap.entrySet()) {
                ElementKey key = entry.getKey();
                ElementKey value = entry.getValue();
                key.writeTo(extra);
                value.writeTo(extra);
                size--;
            }
            assert size == 0;
            endField(extra, mark);
        }
        if (keyMap != null) {
            extraCount++;
            int mark = beginField(extra, -87900783);
            keyMap.toBytes(extra);
            endField(extra, mark);
        }
        if (accessList != null) {
            extraCount++;
            int mark = beginField(extra, 2047171145);
            accessList.write(extra);
            endField(extra, mark);
        }
        if (extraSet != null) {
            extraCount++;
            int mark = beginField(extra, -1134700820);
            extraSet.toBytes(extra);
            endField(extra, mark);
        }
        if (memberRefs != null) {
            extraCount++;
            int mark = beginField(extra, -1152064864);
            int size = memberRefs.size();
            Serializer.writeSize(size, extra);
            for (Map.Entry<ElementKey, NodeRef> entry : memberRefs.entrySet()) {
                ElementKey key = entry.getKey();
                NodeRef value = entry.getValue();
                key.writeTo(extra);
                value.toBytes(extra);
                size--;
            }
            assert size == 0;
            endField(extra, mark);
        }
        if (rootId != null) {
            extraCount++;
            int mark = beginField(extra, 106164915);
            rootId.writeTo(extra);
            endField(extra, mark);
        }
        if (encryptionKey != null) {
            extraCount++;
            int mark = beginField(extra, -1876070948);
            encryptionKey.writeTo(extra);
            endField(extra, mark);
        }
        // Status is always written, so fixedCount starts at 1 and becomes 2 only when a secret
        // follows.
        int mark = beginField(buffer, 1959128368);
        Serializer.writeByte(status, buffer);
        endField(buffer, mark);
        if (secret != null) {
            fixedCount = 2;
            int secretMark = beginField(buffer, -1484401125);
            secret.toBytes(buffer);
            endField(buffer, secretMark);
        }
        // Each section is closed with the count of fields written into it.
        endSection(buffer, fixedCount, fixedStart, base);
        endExtraSection(extra, extraCount, extraStart, base);
        return base + 1;
    }

}
