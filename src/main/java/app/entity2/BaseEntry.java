package app.entity2;

import app.access.AccessLevel;
import app.access.CodeSets;
import app.access.ElementKey;
import app.codec2.ValueUtils;
import app.access.FileName;
import app.access.FilePath;
import app.access.KeyPair;
import app.access.Link;
import app.access.LoginName;
import app.access.NamedEntity;
import app.codec2.BitFlags;
import app.codec2.Serializer;
import app.collections.ChainedCollection;
import app.conflict.GenericTransactionException;
import app.conflict.ItemConflictException;
import app.entity.Element;
import app.entity.SessionView;
import app.fault.FacadeBaseException;
import app.melvenex.MetaBase;
import app.journal.ChangeKey;
import app.journal.JournaledChildren;
import app.meta.api.MetaProvider;
import app.metadata.VersionMap;
import app.policy.ChildInserter;
import app.transaction.LockSet;
import app.security.SymmetricKey;
import app.serial.reader.SerializationException;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementLoadException;
import errors.ElementNoAccessException;
import errors.NamedKeyExceptionA;
import errors.NamedKeyExceptionB;
import errors.NamedKeyExceptionC;
import errors.WrappedCacheException;
import events2.ElementEvent;
import events2.ElementListener;
import fetch.ResultListener;
import filefilter.BlobElement;
import filefilter.FilterHeader;
import filefilter.FilterHeaderList;
import filefilter.FilterRecord;
import filefilter.NamedFilterRecord;
import group.Identifiable;
import lombok.SneakyThrows;
import media.extras.Extras;
import media.extras.ImageExtras;
import media.extras.MusicExtras;
import media.extras.VideoExtras;
import protocol.BaseRuntimeException;
import sync.VersionedElement;
import sys.ArrayUtils;
import tree.ByteTree;
import tree.ChangeEvent;
import wire.Value2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An entry */
public abstract class BaseEntry extends Element implements ChangeEvent {

	private FilterHeaderList locks;

	/** Arbitrary data */
	private VersionMap extras;

    /** Blobs */
	@Deprecated
    private HashMap<String, byte[]> blobs;

	/** Slots */
	private ByteTree slotSet;

	/** The node owner */
	private LoginName owner;

	/** Pending name */
	@Deprecated
	FileName pending;

	/** Bit flags:
	 *   0 marked
	 *   1 read-only
	 *   2 commented
	 *   5 sealed     */
	protected byte flags;

	/** The creation time */
	public long stamp;

	/** Text description if any */
	private String label;

	/** Label-linked action */
	private Link tag;

	/** Payload */
	Extras payload;

	/** Handler containing data */
	public MetaBase handler;

	/** Poster */
	private ElementKey poster;

	/** The expiry time */
	private long expiry;

	/** The weight if any or zero */
	private long weight;

    /** Group members */
    private ElementKey[] members;

    /** Optional attributes */
    private NamedEntity[] attributes;

	/** Fixed time or zero for dynamic tracking */
	long fixed;

	/** Bit flags: 0 dirty, 1 primary, 3 locked */
	public byte bits;

	/**
	 * @param fix lock to a version or set zero to use dynamic tracking
	 */
	public BaseEntry(ElementKey elementKey, FileNode node, long fix, boolean known) throws ItemConflictException {
		super(node, SymmetricKey.createDefault(), elementKey);

		assert ArrayUtils.containsByte(node.getChildTypes(), elementKey.getType()) : node + ", " + elementKey;

		/* Parent already deleted */
		if (node.isDeleted()) throw new ItemConflictException(node.elementKey);

		// Only local nodes pin a version. For any other node fixed stays zero and the stamp is
		// tracked dynamically.
		if (node.isLocal()) this.fixed=fix;

		// Value 2 is the primary bit. It is the only bit set here, so a new entry starts neither
		// dirty nor locked.
		bits=known ? (byte) 2 : (byte) 0;
		
		// Value 8 is the locked bit, inherited from a node that has locks.
		if (node.hasLocks()) bits |= 8;

		initialize(fix);
	}

	public BaseEntry(ElementKey key, ElementKey creator, long stamp, SessionView session) {
		super(key, SymmetricKey.createDefault(), creator, session);

		initialize(stamp);
	}

	@Override
	public final void setNodeKey(Element ref) {
		assert ref instanceof FileNode;
		super.setNodeKey(ref);

		// The parent is set first so verifyParent checks the new link. The checked cache error is
		// rethrown unchecked.
		getHandler().setParent(container, ((FileNode)ref).getHandler());

		try {
			getHandler().verifyParent(container, ((FileNode)ref).getHandler());
		} catch (WrappedCacheException e) {
			throw new RuntimeException(e);
		}
    }

	/**
	 * @param owner  role or zero
	 * @param creator different or zero
	 * @param posted the post time
	 */
	public void setOwner(LoginName owner, ElementKey creator, long posted) {

		// The creator is stored as poster only when the user is primary. Otherwise getPoster falls
		// back to the user.
		poster = getUser().isPrimary() ? creator : null;
		weight = posted;
		this.owner = owner;
    }

	/**
	 * @param source to copy fields from
	 */
    public final void mergeFrom(BaseEntry source) {
		// Keeps this entry's label when one is set. Attributes are merged rather than replaced.
		if (label == null) label = source.label;			
	    attributes = NamedEntity.union(attributes, source.attributes);
    }

	/**
	 * @param set to receive effective members
	 * @return list with the node key, or null when added to the set
	 */
	public Collection<ElementKey> collectMembers(HashSet<ElementKey> set) {
		ElementKey user = getNodeKey();
		
		// Keys of type 11 go into the set and return null. Every other key is returned as a
		// one-element list.
		if (user.getType() == 11) {
			set.add(user);
			return null;
		}
		ArrayList<ElementKey> list = new ArrayList<ElementKey>(1);
		list.add(getNodeKey());
		return list;
	}

	@Override
	public AccessLevel getEffectiveLevel() throws ElementException {
		AccessLevel level = super.getEffectiveLevel();
	    // A poster looking at their own post gets the non-posting level.
	    return (level == AccessLevel.GROUP_POSTER || level == AccessLevel.GROUP_POSTER_INVITOR)
				&& getSession().getCurrentUser().equals(getPoster()) ? AccessLevel.GROUP_POSTER.toNonPosting() : level;
	}

	@Override
	public final long getModifiedTime() {
		// Deleted entries report their expiry time. Live entries report Long.MAX_VALUE.
		return isDeleted() ? expiry : Long.MAX_VALUE;
	}

	public final ChainedCollection<ElementKey> getMemberList() {
		ChainedCollection<ElementKey> list = new ChainedCollection<ElementKey>();
		list.addAll(getSlots().childList());
		if (members!=null) {
			for (ElementKey key : members) list.add(key);
		}

		return list;
	}

	/**
	 *  Returns the poster, or the user if none
	 */
	public final ElementKey getPoster() {
		return poster== null ? getUser() : poster;
	}

	/**
	 * @param header
	 */
	public final void addLock(FilterHeader header) {
		if (locks == null) {
			locks = new FilterHeaderList(header);
		} else {
			locks.updateHeader(header);
		}
		/* Last header not revoked decides sealing */
		FilterHeader last = null;
		// Scans from the newest header backwards. If every header is revoked, the sealed flag is
		// cleared.
		for (int i=locks.headers.length-1; i>=0; i--) {
			if (locks.headers[i].isVisible()) {
				last=locks.headers[i];
				break;
			}
		}
		// Flag 32 is the sealed bit that isSealed reads.
		setFlag((byte) 32, last != null && ValueUtils.hasFlag(last.flags, (byte) 2));

		// An update can leave no headers, and hasLocks relies on locks being null in that case.
		if (this.locks.headers.length == 0) locks=null;
	}

	/**
	 * @param now creation time
	 */
	private void initialize(long now) {
		stamp = now;
		slotSet = new ByteTree();
	}

	/**
	 * @return whether marked
	 */
	public final boolean isMarked() {
	    return BitFlags.isSet(flags, (byte) 1);
    }

	/**
	 * @param flag
	 * @return whether changed
	 */
	public final boolean setMarked(boolean flag) {
        byte old = flags; flags=BitFlags.set(flags, (byte) 1, flag);
		return flags != old;
    }

	/**
	 * @return the owner's login name, or null
	 */
	public LoginName getOwnerLogin() {
	   return owner;
    }

	/**
	 * @return the stamp
	 */
	public final long getStamp() throws ElementException {
		return resolveStamp(getMetaProvider());
	}

	/**
	 * Returns parent stamp for dynamic elements
	 */
    public long resolveStamp(MetaProvider elems) {
	    // Zero means dynamic tracking, so the stamp comes from the node and can change with it. A
	    // non-zero value is pinned.
	    return fixed == 0L ? resolveNode(elems).resolveStamp(elems) : fixed;
    }

	public boolean isPublic() {
		return false;
    }

	/**
	 * @return event for notification
	 */
	@Override
	public final ElementEvent getElementEvent() {
		return new ElementEvent(this, null, app.access.ElementEvent.GENERAL);
    }

	/**
	 * @return text description
	 */
    public final String getLabel() {
	    return label;
    }

	/**
	 * @param values attributes collected or cleared
	 */
    public final void setAttributes(NamedEntity[] values) {
		if (attributes == null || values == null || values.length == 0) {
			attributes = values;
		} else {
			/* Substitute for canonical */
			for (int i = 0; i < values.length; i++) {
				NamedEntity newValue = values[i], oldValue = null;
				for (NamedEntity y : attributes) {
					if (newValue.equals(y)) {
						oldValue = y;
						break;
					}
				}
				if (oldValue != null) {
					values[i] = oldValue;
				}
			}
			attributes = values;
		}
	}

	public final NamedEntity[] getAttributes() {
	    return attributes;
	}

	/**
	 * @return action if any
	 */
	public final Link getTag() {
		return tag;
	}

	/**
	 * @return payload if any
	 */
	public final Extras getPayload() {
		return payload;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setLabelChecked(String label) {
		// Must run on the thread named MetaExecutor, checked by assertion only.
		assert Thread.currentThread().getName().equals("MetaExecutor");
		this.label = label;
    }

	/**
	 * @param action
	 */
	public final void setTag(Link action) {
		tag=action;
	}

	/**
	 * @param action
	 */
	public final void setPayload(Extras action) {
		payload = action;
	}

	/**
	 * @return extras or null
	 */
	public final VersionMap getExtras() {
		return extras;
	}

	public final void addExtra(String key, Value2 v, long x) {
		if (extras == null) {
			extras = new VersionMap();
		}
		extras.put(key, v, x);
	}

	/**
	 * @return the handler
	 */
	public MetaBase getHandler() {
		return handler;
	}

	/**
	 * An entry of the session's own user (a folder it made) carries its room's signature, as its
	 * root does; any other has no record of its own (EncryptedFolder falls back to its sharing).
	 */
	@Override
	protected app.activity.Record createRecord(MetaProvider provider) throws ConnectionError, errors.EmptyRequestException {
		if (getUser().equals(getSessionInfo().getUser())) {
			return getSessionInfo().getRecord(provider);
		}
		throw new errors.EmptyRequestException();
	}

	/**
	 * Activates the node and assigns from it
	 */
	@Override
    public void decryptIn(MetaProvider elems) throws ConnectionError {
	    FileNode e = resolveNode(elems); 
	    e.activate(elems);

		assignFrom((Element) e);

		assert isTyped();
	}

	@Override
    public void addListener(ElementListener l) {
		assert l != null;
	    getMetaProvider().subscribe(null,
		 	findTail(), new ConnectionListener(this, l));
    }

	/**
	 * @param other source unpacked/local
	 */
	@SneakyThrows
	@Override
	public void assignFrom(Element other) throws ConnectionError {

		// Only this entry's own node can be assigned from.
		if (!other.elementKey.equals(getNodeKey())) throw new ConnectionError(this);

	    try {
	    	BaseEntry old = (BaseEntry) other;

			MetaBase base = getHandler();
			assert base != null : this; base.loadFrom(this, old.getHandler());
		} catch (SerializationException e) {
			assert isTyped();
			throw new ConnectionError(this);
		}
	}

	@Override
	public final Element getLinkedParent() {
      return asNode();
   }

	@Override
	public final Element resolve(MetaProvider p) {
	   return resolveNode(p);
   }

	/**
	 * @return the node
	 */
	@SneakyThrows(ElementException.class)
	public FileNode asNode() {
		return (FileNode) super.getLinkedParent();
	}

	/**
	 * The keys of the path from the root down to this entry, read through the lock set; a
	 * transaction's TimedAction records them with the changes.
	 */
	public ElementKey[] getHiddenKeys(LockSet lockSet) {
		return collectKeys(lockSet, 1);
	}

	/**
	 * The parent's path fills the front of the array and this entry's key follows it; the last
	 * length - 1 slots stay for the callers below.
	 */
	@Override
	protected ElementKey[] collectKeys(MetaProvider provider, int length) {
		FileNode node = resolveNode(provider);
		if (node == null) {
			return super.collectKeys(provider, length);
		}
		ElementKey[] ids = node.collectKeys(provider, length + 1);
		ids[ids.length - length] = elementKey;
		return ids;
	}

	/**
	 * @param elems having node
	 * @return the node
	 */
	public FileNode resolveNode(MetaProvider elems) {
		return (FileNode) super.resolve(elems);
	}

	/**
	 * Returns and clears the pending name
	 */
	public FileName getFileName() {
		try {
			// Returns the pending name once. Later calls return null until it is read in again.
			return pending;
		} finally {
			pending=null;
	   }
    }

	/**
	 * Clears the read-only flag
	 */
	public final void clearReadOnly() {
		flags = BitFlags.set(flags, (byte) 2, false);
	}

	public final boolean isReadOnly() {
		return BitFlags.isSet(flags, (byte) 2);
	}

	/**
	 * @param elem to copy state from
	 */
	public final void copyStateFrom(BaseEntry elem) {
		// Keeps only the primary (2) and locked (8) bits; the dirty bit (1) is never copied, so a
		// copy starts out clean.
		bits = (byte) (elem.bits & 10);
		// Keeps marked (1) and sealed (32); read-only (2), pinned (64) and any other flag bits are
		// dropped.
		flags = (byte) (elem.flags & 33);
		locks = elem.locks == null ? null : elem.locks.copyList();
	}

	/**
	 * @param flag
	 * @throws FacadeBaseException when the active lock is fixed
	 */
	public final void setLocked(boolean flag) throws FacadeBaseException {
		if (!flag && locks != null) {
			if (locks.hasActive()) {
				// Bit 2 on the active header forbids unlocking.
				if (BitFlags.isSet(locks.findActive().flags, (byte) 2)) {
					throw new FacadeBaseException("Flag locked");
				}
				locks.updateHeader(new FilterHeader(getUser()));
			}
		}
		// The locked bit changes only after the checks, so a refused unlock leaves it set.
		bits = BitFlags.set(bits, (byte) 8, flag);
	}

    @Override
    public final boolean isDeleted() {
		// An entry counts as deleted only while expiry is positive, so attach must receive a
		// positive stamp and detach or replace resets it to zero.
		return expiry > 0L;
	}

	/**
	 * @param n to update slots
	 * @param y children of the node
	 */
	@SneakyThrows(NamedKeyExceptionC.class)
	public void attach(FileNode n, JournaledChildren y, long stamp, MetaProvider elems) throws ElementException, ElementDeletedException, NamedKeyExceptionA {
		assert elementKey.isTypeY();

		expiry=stamp;

		if (n.isBusinessGroup()) {
			assert y != null;

			try {
				FileName name = getName();
				// Marks the child deleted under the hash of its current name (detach and the trash's purge look for it there).
				y.markChildDeleted(elementKey, n.computeNameHash(name, getHandler()));
			} catch (NamedKeyExceptionC e) {
				/* Fall back to the single matching child entry */
				List<ChangeKey> entries = y.findChildren(elementKey, true);
				// Falls back only when exactly one journal entry exists for this key. A lone
				// children-array entry is left untouched and raises no error.
				if (entries.size() != 1) throw e;
				ChangeKey entry = entries.get(0); if (!entry.isChildrenArray())
				y.markChildDeleted(elementKey, entry.getVersion());
			}
		} else {
			// Nodes that are not business groups track the child in their slot tree instead of the
			// journal.
			n.getSlots().markChild(elementKey);
		}
	}

	/**
	 * @param inserter parent inserter
	 * @param children
	 * @param changes for the parent
	 * @param name as recently changed
	 */
	public final void detach(ChildInserter inserter, JournaledChildren children, FileNode changes, FileName name) throws NamedKeyExceptionA, NamedKeyExceptionB {
		// Only deleted entries can be restored. The removal must use the old name before setName
		// changes it, or the child index keeps a stale entry.
		assert isDeleted();

		expiry=0L;

		inserter.updateChild(changes, children, getName(), elementKey);
		setName(name);
		inserter.insertChildByPath(changes, children, getName(), elementKey);
	}

	public final void replace(ChildInserter oldInserter, ChildInserter newInserter, FileNode changes, JournaledChildren children, FileNode elem, JournaledChildren children2, FileName name, FileName other) throws NamedKeyExceptionA, NamedKeyExceptionB, GenericTransactionException {

		// Removes the entry from the old parent under the old name and inserts it into the new
		// parent under the other name.
		oldInserter.removeChild(changes, children, name, elementKey);
		expiry=0L;

		setName(other);
		newInserter.insertChildByPath(elem, children2, other, elementKey);
	}

	public final void setDirty() {
		assert !getUser().isType20();
		bits |= 1;
	}

	/**
	 * @return flag disabled
	 */
	public boolean isUnlocked() {
	    return !BitFlags.isSet(bits, (byte) 8);
	}

	public final boolean hasLocks() {
		return BitFlags.isSet(bits, (byte) 8) || locks != null && locks.hasActive();
	}

	public final boolean isSealed() {
		return BitFlags.isSet(flags, (byte) 32);
	}

	/** Whether this entry's node is a local one; fails when the node is gone. */
	public boolean isLocal() throws ElementDeletedException {
		FileNode node = asNode();
		if (node == null) throw new ElementDeletedException(new KeyPair(getUser(), getParentKey()));
		return node.isLocal();
	}

	/** Transient: the entry's node is local-only, so no change is recorded for it. */
	public final boolean isTransient() {
		FileNode node = asNode();
		return node != null && node.isLocal();
	}

	@Override
	public boolean isEncryptedFor(MetaProvider reader) throws ElementException {
		try {
			// Encryption is needed only when the dirty bit is set and the node is not local. A
			// deleted element reports false.
			return (bits & 1) == 1 && !isLocal();
		} catch (ElementDeletedException e) {}

		return false;
	}

	public final boolean isPrimary() {
	    return (bits & 2) == 2;
	}

	public final boolean isPinned() {
		return BitFlags.isSet(flags, (byte) 64);
	}

	public final void setFlag(byte flag, boolean value) {
        flags = BitFlags.set(flags, flag, value);
    }

	/**
     * @throws BaseRuntimeException always
	 */
	@Override
	public void verifyKey(SymmetricKey unlocked, SymmetricKey sender) {
		// Entries never accept key verification.
		throw new BaseRuntimeException();
	}

	@Override
	public final void prepareFor(MetaProvider elems) throws ElementException {
		if (isEncryptedFor(elems)) {
			createNode(elems);
			// Clears the dirty bit once the node key exists. The XOR is guarded so it can never
			// set the bit.
			if ((bits & 1) == 1) bits^=1;
			assert !isEncryptedFor(elems);
		}
    }

    public final FilePath getSnapshot() throws ElementException {
    	return createSnapshot(getMetaProvider());
  	}

    public FilePath createSnapshot(MetaProvider fetched) throws ElementException {
    	return new FilePath(resolveNode(fetched).createSnapshot(fetched), getName());
	}

	/**
	 * Requests this entry's node from the provider and reports it to the listener; with
	 * throughThis the entry is the request's delivery, so the node is filled from it.
	 */
	public final void fetchWith(MetaProvider provider, ElementListener listener, boolean throughThis) {
		provider.requestMetaWithCallback(throughThis ? this : null, new KeyPair(getUser(), getParentKey()), listener);
	}

	public void forwardTo(ResultListener listener) {
		fetchWith(getMetaProvider(), new ForwardingListener(this, listener), false);
	}

	@Override
	public final long getCreatedTime() {
	    return stamp;
	}

	public final long getWeight() {
	    // Negative weights read as zero.
	    return Math.max(0, weight);
	}

	/**
	 * Prepends a member
	 */
	public void addMember(ElementKey user) {
        if (members == null) {
			members = new ElementKey[] { user };
		} else {
			// Prepends: adding c to [a,b] gives [c,a,b].
			ElementKey[] grown = new ElementKey[members.length +1];
			System.arraycopy(members, 0, grown, 1, members.length);
			members = grown;
			members[0] = user;
		}
    }

	public final void replaceMember(FilterRecord from, FilterRecord to) {
		ElementKey oldValue = from.elementKey, newValue = to.elementKey;
		
		if (from instanceof NamedFilterRecord) {
			int i = 0;
			// Replaces only the first match. members must be non-null when a NamedFilterRecord is
			// passed.
			for (; i<members.length; i++) {
				if (members[i].equals(oldValue)) {
					members[i] = newValue;
					break;
				}
			}
            assert i < members.length;
		} else {
			getSlots().replaceChild(oldValue, newValue);
		}
    }

	/**
	 * @param user the removed user
	 * @return removed offset or -1
	 */
	public final int removeMember(ElementKey user) {
		if (members == null) return -1;
		
		int offset = -1;
		// The removed slot is measured from the end: removing b from [a,b,c] leaves [a,c] and
		// returns 2 - 1 = 1, and removing c returns 0. Only the first match sets the offset.
		for (int i = 0; i<members.length; i++) {
			if (members[i].equals(user)) {		
				ElementKey[] old = new ElementKey[members.length - 1];
				System.arraycopy(members, 0, old, 0, i);
				if (i < old.length) { System.arraycopy(members, i + 1, old, i, old.length - i);	}
				members = old;
				if (offset == -1) offset = members.length - i;
			}
		}
		return offset;
    }

	public final ElementKey[] getMembers() {
	    return members;
	}

    /** The name this entry is about to take, if any. */
    public FileName checkPotentials() {
		return pending;
    }

    /** The name this entry takes (a rename): kept as pending and carried as its name from now on. */
    public void setPending(FileName name) {
		pending = name;
		setName(name);
    }

    /** Takes a newer key for this entry's content from handle; none at this level. */
    public SymmetricKey updateCryptoKey(MetaProvider handle) throws ElementException {
		return null;
    }

    /** Adds the keys this entry needs loaded before it can be read; none at this level. */
    public ElementKey collectDependencies(MetaProvider handle, Set<ElementKey> required, Set<ElementKey> optional) throws ElementException {
		return null;
    }

    /** Checks that key and meta belong to this entry; nothing to check at this level. */
    public void verifyKeys(MetaProvider handle, SymmetricKey key, MetaBase meta) throws app.protocol.CryptoException, ElementException {
    }

    /** Whether the slots of this entry are there (read or created). */
    public final boolean isTyped() {
		return slotSet != null;
    }

    /** The key of the space (user or group root) this entry lies in. */
    public final ElementKey getRootKey() {
		return getUser();
    }

    /** The name this entry is found under. */
    public final FileName getLocation() {
		return getName();
    }

    /** Whether this entry was moved to the trash: trashing (attach) gives it an expiry. */
    public boolean isTrashed() {
		return isDeleted();
    }

    /** Whether this entry is a node that holds children. */
    public final boolean isFolder() {
		return this instanceof FileNode;
    }

    /** The key of the space (user or group) this entry belongs to. */
    public final ElementKey getFolderKey() {
		return getUser();
    }

    public final boolean isTagged() {
		return  getSlots() != null && getSlots().containsKey(CodeSets.TAG)
				|| tag != null;
    }

	public final boolean hasSlot(byte type) {
		return getSlots() != null && getSlots().containsKey(type);
	}

	/**
	 * @param type preferred slot type
	 */
	public final BlobElement findSlot(byte type) throws ElementNoAccessException {
		return ((BlobElement) getMetaProvider()
				.fetch(this, 
				new KeyPair(getUser(), resolveSlot(type))));
	}

	/**
	 * @param type preferred slot type
	 * @return first slot at or above the type, else below it
	 */
	private ElementKey resolveSlot(byte type) throws ElementNoAccessException {
		ElementKey elementKey; ByteTree slots = getSlots();

		// Searches upward from the preferred type to 54, then downward from type - 1 to 51. For
		// type 52 the order is 52, 53, 54, 51. A type above 54 skips the upward pass.
		for (byte current = type; current <= 54 ; current += 1) {
			elementKey = slots.getChild(current);
			if (elementKey != null) return elementKey;
		}
		for (byte current = (byte) (type -1 ); current >= 51; current -= 1) {
			elementKey = slots.getChild(current);
			if (elementKey != null) return elementKey;
		}

		// Thrown when no slot in the range 51..54 is filled.
		throw new ElementNoAccessException();
    }

	/**
	 * @param type preferred slot type
	 */
	public final BlobElement findSlotSync(byte type) throws ElementException, InterruptedException {

		return (BlobElement) getMetaProvider().fetchBlocking(this, 
			new KeyPair(getUser(), resolveSlot(type)), false);
	}

    public final ByteTree getSlots() {
	    // Set by both constructors through initialize. The no-argument constructor leaves it to
	    // readFields.
	    assert slotSet != null : getUser() + ", " + key + ", " + isTyped();
	    return slotSet;
    }

	@Override
	public String toString() {
		return super.toString() + ", name: " + getName();
	}

	@Override
	public VersionedElement copy() {
	    BaseEntry view = (BaseEntry) super.copy();

		// Mutable containers are copied so changes to the view do not reach this entry. members is
		// copied as a new array of the same keys.
		view.extras = extras == null ? null : extras.copy();
		view.handler = handler == null ? null : handler.copy();

		view.slotSet = slotSet == null ? null : slotSet.copy();

	    view.members = members == null ? null : members.clone();

		view.locks = this.locks != null ? locks.copyList() : null;

		return view;
    }

    public final Identifiable[] getReplies() throws ElementException {
	    Identifiable[] result;

		if (getSession().getCurrentUser().equals(getUser())) {
			// Only the entry's own user sees the referenced items. Refs that fail to load are
			// skipped and the array is trimmed to the j items found.
			HashSet<KeyPair> pairs = new HashSet<KeyPair>();
			collectRefs(pairs);
			Identifiable[] found = new Identifiable[pairs.size()];
			int j = 0;
			for (KeyPair pair : pairs) {
				try {
					found[j] = (Identifiable) getMetaProvider().get(pair);
					j++;
				} catch (ElementLoadException e) {}
			}
			if (j < found.length) {
				result = new Identifiable[j];
				System.arraycopy(found, 0, result, 0, j);
				return result;
			} else {
				return found;
			}
		} else {
			// Other users see only this entry itself.
			result = new Identifiable[] { asIdentifiable() };
		}
		return result;
    }

	/** This entry as an Identifiable: its owner and its name. */
	public Identifiable asIdentifiable() {
		final BaseEntry entry = this;
		return new Identifiable() {
			@Override
			public ElementKey getOwner() {
				return entry.getOwner();
			}

			@Override
			public String getDisplayName() {
				return entry.getName().toString();
			}
		};
	}

	public void collectRefs(Set<KeyPair> refs) {
		collectExtra(refs);
		asNode().collectRefs(refs);
    }

	public final Collection<KeyPair> getRefs() {
		return getSession().getClearanceManager().getRootState().getSharers(nodeKey);
	}

	/**
	 * Adds extra refs; none by default
	 */
	public void collectExtra(Set<KeyPair> refs) {
	}

	public void applyChange(SymmetricKey key) throws ConnectionError {
		setKey(key);
	}

	public boolean isValid() throws ElementException {
		return asNode().isValid();
	}

	public Link createRef() {
		return new Link(getUser(), elementKey);
	}

    /**
     * False for field ids that are not kept
     */
    @Override
    protected final boolean shouldKeep(int id) {
    	switch (id) {
    	case 1582704155:
    	case 1014002320:
    	case -1937212653:
    		return false;
    	}
    	return true;
	}

    public BaseEntry() { 
    	super(); }

	public abstract byte getType3();

	@Override
	public abstract FileName getName();
	
	public abstract void setName(FileName name);

    protected abstract SymmetricKey createNode(MetaProvider elems) throws ElementException;

    @Override
    public int readFields(ByteBuffer source) {
		int position = super.readFields(source);
	    // The field count is a single signed byte, so a negative count reads no fields.
	    byte fields = source.get();
	
		for (int i = 0; i < fields; i++) {
			int nestedGroup = Serializer.readTag(source);
			int name = source.getInt();
			
			// Position of the value start, needed by readExtraField after the value has been read.
			int position2 = source.position();
	
			switch (name) {
			case 1659526655:
				slotSet = ByteTree.read(source);
				break;
	    	case -450004177:
				extras = VersionMap.read(source);
	            break;
			case -1351683903:
				handler = (MetaBase) deserialize(source);
				break;
			case -1423461020:
      // Read as a count followed by name, length and bytes for each blob, matching what
      // computeLength writes.
      int extraLen = Serializer.readLength(source);	
				blobs = new HashMap<String, byte[]>(extraLen);
				
				for (int j = 0; j < extraLen; j++) {			
					String string = Serializer.readString(source);
					byte[] value=new byte[Serializer.readLength(source)];
					source.get(value); blobs.put(string, value);
				}

				break;
			case -602415628:
      int len = Serializer.readLength(source);	
				members = new ElementKey[len];
				for (int j=0; j<len; j++) {
					ElementKey key = ElementKey.read(source);
					members[j]=key;		
				}
				break;
			case 110120761:
      int len2 = Serializer.readLength(source);	
				attributes = new NamedEntity[len2];
				for (int j=0; j<len2; j++) {
					NamedEntity key = NamedEntity.read(source);
					attributes[j]=key;		
				}
				break;
			case -166032504:
				locks = (FilterHeaderList) deserialize(source);
				break;
			case -1698396071:
				tag = Link.read(source);
				break;
			case -1289032093:
				// Peeks at the kind byte without advancing, so each Extras constructor reads it
				// itself. An unknown kind leaves payload null.
				byte kind = source.get(source.position());
				switch (kind) {
				case 1:
				case 5:
					payload = new ImageExtras(source);
					break;
				case 2:
					payload = new VideoExtras(source);
					break;
				case 3:
				case 4:
					payload = new MusicExtras(source);
					break;
				default:
					payload = null;
				}
				break;
			case -1724546052:
				label = Serializer.readString(source);
				break;
			case -243562161:
				stamp = Serializer.readLong(source);
	            break;	
			case 1620576106:
				weight = Serializer.readLong(source);
				break;
			case -710299492:
				expiry = Serializer.readLong(source);
				break;
			case -190875433:
				owner = LoginName.read(source);
				break;
			case -615513385:
				poster = ElementKey.read(source);
				break;
			case -1103403618:
				flags = Serializer.readByte(source);
	            break;
			case 97513095:
				bits = Serializer.readByte(source);
				break;
			case 3373707:
				pending = FileName.read(source);
				break;
			case 1464125841:
				fixed = Serializer.readLong(source);
				break;
		
			default: 
				addExtraField(source, nestedGroup, name, position);
			}
			
			readExtraField(source, position2, nestedGroup, name);
		}

	    return position + 1;
    }

    /* Writes header and body field groups */
    @Override
    public int computeLength(ByteBuffer header, ByteBuffer body) {
      // i counts body fields and j counts header fields. Each written group must bump exactly one
      // of them, or finishHeader and finishBody record the wrong count.
      byte i = 0, j = 0;
      int offset = super.computeLength(header, body); 

		  int lengthEnd = startHeader(header); 
		  int valueEnd = startBody(body); 

		  if (blobs != null) { i++;
			  int len = writeHeaderPlaceholder(body, -1423461020);

			  int size = blobs.size();
			  Serializer.writeLength(size, body);

			  for (Map.Entry<String, byte[]> entry : blobs.entrySet()) {
				  String name = entry.getKey();
				  byte[] data = entry.getValue();
				  Serializer.writeString(name, body);
				  Serializer.writeLength(data.length, body);
				  body.put(data);
				  // Counts down so the assert below checks the map size against the entries
				  // actually written.
				  size--;
			  }
			  assert size == 0;
			  patchLength(body, len);
		  }

		  if (slotSet != null) { i++;
			  int length = writeHeaderPlaceholder(body, 1659526655);
			  slotSet.write(body); patchLength(body, length);
		  }

		  if (members != null) { j++;
			  int len = writeHeaderPlaceholder(header, -602415628);

			  Serializer.writeLength(members.length, header);

			  for (ElementKey key : members) {
				  key.writeTo(header);
			  }
			  patchLength(header, len);
		  }

		  if (owner != null) { i++;
			  int key = writeHeaderPlaceholder(body, -190875433);
			  owner.toBytes(body); patchLength(body, key);
		  }

		  if (handler != null) { j++;
			  int key = writeHeaderPlaceholder(header, -1351683903);
			  handler.toBytes(header); patchLength(header, key);
		  }
		  { i++;
			  int time = writeHeaderPlaceholder(body, -710299492);
		  	  Serializer.writeLong(expiry, body); patchLength(body, time);
		  }
		  if (label != null) { i++;
			  int key = writeHeaderPlaceholder(body, -1724546052);
			  Serializer.writeString(label, body);
		      patchLength(body, key);
		  }
		  if (payload != null) { i++;
			  int key = writeHeaderPlaceholder(body, -1289032093);
			  payload.write(body);
		      patchLength(body, key);
		  }
		  { i++;
			  int key = writeHeaderPlaceholder(body, 1464125841);
			  Serializer.writeLong(fixed, body);
			  patchLength(body, key);
		  }
        if (locks != null) { j++; 
		    int key = writeHeaderPlaceholder(header, -166032504);
		    locks.toBytes(header);
			patchLength(header, key);
        }
		  { i++; /* Persistent */
			  int key = writeHeaderPlaceholder(body, 97513095);
			  Serializer.writeByte(bits, body);
			  patchLength(body, key);
		  }
		  if (extras != null) { i++;
			  int key = writeHeaderPlaceholder(body, -450004177);
			  extras.writeTo(body);
			  patchLength(body, key);
		  }
		  { i++;
			  int key = writeHeaderPlaceholder(body, 1620576106);
			  Serializer.writeLong(weight, body);
			  patchLength(body, key);
		  }
		  if (poster != null) { i++;
			  int key = writeHeaderPlaceholder(body, -615513385);
			  poster.writeTo(body); patchLength(body, key);
		  }
		  if (pending != null) { i++;
			  int key = writeHeaderPlaceholder(body, 3373707);
			  pending.toBytes(body);
		      patchLength(body, key);
		  }
		  { j++; /* volatile */
			  int key = writeHeaderPlaceholder(header, -1103403618);
			  Serializer.writeByte(flags, header);
		      patchLength(header, key);
		  }
		  if (attributes != null) { i++;
			  int len = writeHeaderPlaceholder(body, 110120761);

			  Serializer.writeLength(attributes.length, body);

			  for (NamedEntity key : attributes) {
				key.writeTo(body);
			  }
			  patchLength(body, len);
		  }
		  if (tag != null) { i++; 
			  int key = writeHeaderPlaceholder(body, -1698396071);
			  tag.writeTo(body);
			  patchLength(body, key);
		  }
	      { i++;
			  int key = writeHeaderPlaceholder(body, -243562161);
			  Serializer.writeLong(stamp, body);
			  patchLength(body, key);
		  }

		  finishHeader(header, j, lengthEnd, offset);
		  finishBody(body, i, valueEnd, offset);

		  return offset + 1;
    }

}
