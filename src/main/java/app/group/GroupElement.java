/*
 * Models a group as an encrypted folder and unlocks its contents by one of three routes. A root
 * element uses boundState directly. Other elements use fallbackState when it is set. Failing both,
 * callers fall back to membership in the session's GroupRoom: in-group elements follow a member
 * entry to a Role, and elements without groupRoles read a legacy GroupState. Admin work goes
 * through requireAdminRole, which accepts a group admin, the owner or a company admin. Fields are
 * written by computeLength into two buffers and read back by readFields, dispatched on integer
 * tags, and several boolean flags make repair, report and check work fire once per instance.
 */
package app.group;

import errors.EmptyRequestException;
import app.activity.Record;
import app.activity.MarkerRecord;
import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.FileName;
import app.access.FilePath;
import app.access.KeyPair;
import app.access.KeyedEntry;
import app.access.Link;
import app.access.PlainName;
import app.access.Privilege;
import app.clearance.ActivatorRegistry;
import app.clearance.ClearanceListener;
import app.clearance.ReactivatingActivator;
import app.crypto.KeyPairGeneratorThread;
import app.crypto.PublicKey;
import app.domain.DomainApplication;
import app.entity.Element;
import app.entity.SessionView;
import app.entity2.CompanyElement;
import app.entity2.EncryptedFolder;

import app.entity2.NodeAccessor;
import app.entity2.RoleReference;
import errors.ConnectionError;
import errors.ElementException;
import errors.WrappedCacheException;
import app.errors.MetadataException;
import events2.ElementListener;
import app.fault.FacadeBaseException;
import app.melvenex.MelveNex;
import app.melvenex.KeyOnlyMeta;
import app.group.transaction.GroupRepairTransaction;
import app.group.transaction.GroupTransaction;
import app.keyset.MemberRecord;
import app.group.transaction.InviteTransaction;
import app.group.transaction.UpdateMembershipTransaction;
import app.lock.request.SerializableSignature;
import app.lock.request.Signature2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.meta.api.MetaProvider;
import app.metadata.FolderIndex;
import app.protocol.CryptoException;
import app.queue.Transaction;
import app.report.ErrorReporter;
import app.resources.Messages;
import clearance2.GroupRoom;
import app.security.KeysetName;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.serial.reader.EncryptedMessage;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import app.sync.RootSync;
import app.sync.SyncOperation;
import app.transaction.LockSet;
import codec.ServerClock;
import app.codec2.Serializer;
import diag.PlainThreadDumper;
import fetch.ResultListener;
import group.GroupSummary;
import lombok.SneakyThrows;
import messaging.delivery.Delivery;
import messaging.delivery.FutureResult;
import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;
import protocol.SilentRuntimeException;
import sharing.ClearanceManager;
import stream.transfer.ByteArrayDigestSource;
import transaction.ApplyChangesTransaction;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A group folder. It is a root element exactly when boundState is set, and it is in a group
 * exactly when groupRoles is set. Otherwise membership goes through the GroupState stored under
 * the key pair built from legacyEntityId.
 */
public final class GroupElement extends EncryptedFolder implements NodeAccessor
{

    @Override
    @SneakyThrows(ConnectionError.class)
    public final SyncOperation getStorage2() {
        assert boundState == null;
        assert !isRootElement();
        return new RootSync(this, getStorageStrict());
    }
	static final Logger LOG = LoggerFactory.getLogger(GroupElement.class);
	
    private String description;
    /**
     * Child folder index returned by getStorage; detachNode resets it to null when its last entry
     * goes, so it is either null or non-empty as far as attachNode and detachNode are concerned.
     */
    private FolderIndex changeSet;
    /**
     * Non-null exactly when isInGroup is true; copyWithCache gives each copy its own copy of it.
     */
    private GroupRoles groupRoles;

    /**
     * Built lazily by the synchronized getClearances, so it may still be null when computeLength
     * runs.
     */
    private GroupClearances clearances;
    /**
     * Activator cached by setKey after the first call.
     */
    private ReactivatingActivator activeBinding;
    @Deprecated
    private ElementKey legacyEntityId;
	/**
	 * Key used by tryUnlock and applyChange for non-root elements; createNode only replaces it
	 * when it is already set.
	 */
	private SymmetricKey fallbackState;
	/**
	 * Transient, so it is never written by computeLength; isFrozen can only return true while it
	 * is set.
	 */
	transient boolean dirty = false;
	/**
	 * Limits createCacheRequest to one error report per instance.
	 */
	private boolean reported = false;
	/**
	 * Set before GroupTransaction is activated, so a legacy admin triggers it once per instance.
	 */
	private boolean adminChecked = false;
	/**
	 * Set only after an admin member role has been checked, so non-admin loads keep checking.
	 */
	private boolean roleChecked = false;
	private ByteArrayDigestSource digestSource;
	KeyedEntry company;
	private ElementKey ownerId;
	/**
	 * Non-null marks a root element; refreshState rewrites it only while it is already set.
	 */
	private SymmetricKey boundState;

	@Override
	public final FileName getFileName() {
		return groupInfo;
	}
	/**
	 * Group name used as the file name, the display name and the only component of the snapshot
	 * path.
	 */
	private PlainName groupInfo;
	
    @Override
    public final Collection getAllKeys() {
        final List list = new ArrayList();
        if ( isInGroup() ) {
        	final NodeRef member = getSessionInfo().getMember(elementKey);
            if (member != null) 
                list.add( member.keyId );
        }
        else 
            list.add( legacyEntityId );
        return list;
    }

    @Override
    public final EncryptedFolder copyWithCache() {
    	// super copies the base state, then groupRoles and changeSet are replaced with their
    	// copy() results so the copy does not share those objects.
    	final GroupElement copy = (GroupElement) super.copyWithCache();
    	if ( groupRoles != null ) 
    		copy.groupRoles = groupRoles.copy();
    	if (changeSet != null) 
    		copy.changeSet = changeSet.copy();
        return copy;
    }

	public GroupElement() {
	}
	
	public GroupElement(LockSet lockSet, GroupSummary groupSummary, KeyPairGeneratorThread keyGen,
                        KeyPairGeneratorThread backupKeyGen, app.crypto.KeyPair adminLink, boolean keyed, SessionView session) throws InvalidFileNameException, ConnectionError, InterruptedException {
		super(groupSummary.getOwner(), groupSummary.getOwner(), ServerClock.currentTime(), session);
		groupInfo = new PlainName(groupSummary.getName().getName());
		this.ownerId = groupSummary.getAdmin();
		final SymmetricKey key = SymmetricKey.createDefault();
		// A type-36 owner makes the fresh key the bound key, turning this into a root element;
		// other owners pick fallback mode through indexesFor.
		if (groupSummary.getOwner().isType36()) 
			boundState = key;
		else 
			indexesFor(keyed);
		handler = new MelveNex(this.key, false, key);
		// The storage gets a second, independent fresh key as its inner key.
		getStorageStrict().setInnerKey(SymmetricKey.createDefault());
		setFlag((byte) 64, groupSummary.isHidden());
		// Roles are built last with the fresh key, so isInGroup is true once construction ends.
		groupRoles = new GroupRoles(this, key, keyGen, backupKeyGen, adminLink, lockSet, groupSummary.isHidden());
	}

	static void markDirty(GroupElement element) {
		// Package-level hook; only after it has been called can isFrozen report an element as
		// ready.
		element.dirty = true;
	}
	
	public GroupElement(LockSet lockSet, GroupSummary groupSummary, KeyPairGeneratorThread keyGen,
                        KeyPairGeneratorThread backupKeyGen, app.crypto.KeyPair adminLink, SessionView session, KeyedEntry blob, PublicKey basicKey, ByteArrayDigestSource digestSource) throws InvalidFileNameException, ConnectionError, InterruptedException {
		this(lockSet, groupSummary, keyGen, backupKeyGen, adminLink, false, session);
		assert groupSummary.isHidden();
		this.digestSource = digestSource;
		this.company = blob;
		groupRoles.updateLink(basicKey);
	}

	public final void indexesFor(boolean keyed) {
		// Keyed mode reuses the element's own key as fallbackState and is not expected alongside a
		// digest source.
		if ( keyed ) {
			assert digestSource == null;
			fallbackState = key;
		}
		else
			fallbackState = null;
	}

	public final boolean updateLink(PublicKey basicKey) {
		return groupRoles.updateLink(basicKey);
	}

	public final void setCompany(KeyedEntry blob) {
		company = blob;
	}

	public final KeyedEntry getCompany() {
		return company;
	}

	public final ElementKey getCompanyId() {
		// Null-safe: an element without a company yields null.
		return company == null ? null : company.getKey();
	}

	public final ByteArrayDigestSource getDigestSource() {
		// A missing digest source is reported as ByteArrayDigestSource.EMPTY, never as null.
		return digestSource == null ? ByteArrayDigestSource.EMPTY : digestSource;
	}

    @Override
    public final void addNode(ElementKey entityId) {
        // Always throws RuntimeException; removeNode does the same.
        throw new RuntimeException();
    }

    @Override
    public final boolean removeNode(ElementKey entityId) {
        throw new RuntimeException();
    }

	@Override
	public final void afterDecrypt() {
		// The group secret check runs only for a session whose self key exists and is not
		// SHARED_KEY, inside a running application, for an in-group element.
		final SessionView session = getSession();
		if ( session != null && session.selfKey() != null ) 
			if 	( ! session.selfKey().equals( ElementKey.SHARED_KEY )) 
				if ( DomainApplication.hasInstance() && isInGroup() ) {
					try {
						// loadRootElement returns null when there is no session room, hence the
						// null test.
						final Role role = loadRootElement();
						if ( role != null && role.isGroupAdmin() ) {
							final KeysetName name = getStorageStrict().getPassword();
							// When the stored password is present but groupRoles no longer accepts
							// it, an ApplyChangesTransaction is started; an ElementException just
							// skips the check so afterDecrypt still completes.
							if ( name != null && ! groupRoles.isGroupSecretValid(name) ) 
								new ApplyChangesTransaction(this).activate();
						}
					}
					catch ( ElementException e ) {
					}
				}
	}

    @Override
    public final Signature2 getRootNode() throws ConnectionError {
        return openEntryList();
    }

    public final GroupRoles getGroupRoles() {
        return groupRoles;
    }

	public final synchronized GroupClearances getClearances() {
		// Synchronized so concurrent callers share one lazily created instance.
		if ( clearances == null ) 
			clearances = new GroupClearances();
		return clearances;
	}

	public final Role resolveRole(RoleReference reference) throws ConnectionError {
		// On a resolve failure a GroupRepairTransaction is started for the reference's target, yet
		// this call still fails with a ConnectionError naming the admin role key pair.
		try {
			return groupRoles.resolveRole(reference);
		}
		catch ( RoleResolveException e ) {
			LOG.warn("@robin " + e.getMessage());
			new GroupRepairTransaction(this, reference.getTarget()).activate();
			throw new ConnectionError(new KeyPair(elementKey, groupRoles.getAdminRoleId()));
		}
	}

    public final SymmetricKey fetchState() throws ConnectionError {
        // An unreadable storage is first unlocked with the group key of the caller's root role, so
        // the result is always the storage's inner key.
        if ( ! isReadable() ) {
        	try {
                final Role role = loadRootElement();
                final SymmetricKey k = role.getGroupKey();
                assert k != null : elementKey;
                getStorageStrict().unlockWithParentKey(this, k);
        	}
        	catch ( SerializationException e ) {
        		throw new ConnectionError(this, e);
        	}
        }
        return getStorageStrict().getInnerKey();
    }

	public final SymmetricKey refreshState() throws ConnectionError {
		// The new key is pushed through the admin role; a root element also stores it as
		// boundState so tryUnlock keeps working.
		final SymmetricKey k = groupRoles.propagateKey(requireAdminRole());
		if ( boundState != null ) 
			boundState = k;
        return k;
    }
	
	public final void applyState(KeysetName name, boolean canAccess) throws ConnectionError { 
        // Precondition: a null name is allowed only when canAccess is false; the roles get null
        // when access is withheld, but the storage password is set to name either way.
        assert name != null || ! canAccess;
        groupRoles.rotateGroupSecret(requireAdminRole(), canAccess ? name : null);
        getStorageStrict().setPassword(name);
    }
	
	@Override
	public final FolderIndex getStorage() {
		return changeSet;
	}
	
	@Override
	public final void attachNode(FileName name, ElementKey entityId) 
	{
		// The first attached child creates the index; later ones are added to it.
		if ( changeSet == null )
			changeSet = new FolderIndex(name, entityId);
		else
			changeSet.addFolder(entityId, name);
	}

	@Override
	public final void detachNode(ElementKey entityId) {
		if ( changeSet != null ) {
			changeSet.removeFolder(entityId);
			if ( changeSet.isEmpty() )
				changeSet = null;
		}
	}

	public final boolean isLinkedElement() {
		return super.isLinked();
	}

	public final PlainName getGroupInfo() {
		return groupInfo;
	}

	@Override
	public final String getDisplayName() {
		return groupInfo.getName();
	}
	
	@Override
	@SneakyThrows(ConnectionError.class)
	public final void collectLinks(Set<ElementKey> result) {
		// Adds this element's key only when its storage has a password, the same test isValid
		// uses.
		if ( getStorageStrict().hasPassword() )
			result.add(elementKey);
	}

	public final void initRoles(GroupState state, LockSet lockSet) throws ConnectionError {
		// Replaces any existing roles with ones built from the GroupState, switching the element
		// into in-group mode.
		groupRoles = new GroupRoles(this, state, lockSet);
	}

	public final void setDescription(String text) {
		description = text;
	}

	@Override
	public final Collection<ElementKey> collectMembers(HashSet<ElementKey> set) {
		// A root element replaces the whole set with FIRST_KEY; any other element only adds its
		// own key. The result is returned through the set, and the return value is null.
		if ( isRootElement() ) {
			set.clear();
			set.add(ElementKey.FIRST_KEY);
		}
		else
			set.add(elementKey);
		return null;
	}
	
	@Override
	public final boolean isRootElement() {
		return boundState != null;
	}
	
	@Override
	public final boolean isPublic() {
		return isRootElement();
	}
	
    @Override
    public final boolean isFrozen() 
    {
    	// True only when dirty is set and either the element is readable or the activator reports
    	// it current; without a clearance manager the answer is false. Calling setKey here also
    	// creates or rebinds the activator.
    	boolean decrypted = false;
    	if ( dirty ) {
	    	if ( isReadable() ) 
	    		decrypted = true;
	    	else {
		    	final ClearanceManager manager = getSession().getClearanceManager();
		    	if ( manager != null ? setKey(manager).isCurrent(this) : false )
		    		decrypted = true;
	    	}
    	}		
    	return decrypted;
    }

	/**
	 * Creates the activator once and only hands it the element on later calls. Throws NullPointerException
	 * when there is no session or activator registry.
	 */
	private ReactivatingActivator setKey(ClearanceManager manager) {
		if ( activeBinding == null ) {
			final SessionView session = getSession();
			if ( session == null ) 
				throw new NullPointerException("@casey " + this + " does not have a session!");
			final ActivatorRegistry activators = session.getActivatorRegistry();
			if ( activators == null )
				throw new NullPointerException("@casey " + this + " does have " + session + " with no activation core");
			activeBinding = (ReactivatingActivator) activators.getOrCreateActivator(manager, this);
		}
		else
			activeBinding.replaceClearance(this);
		return activeBinding;
	}

    @Override
    public final void addListener(MetaProvider provider, ClearanceListener listener) {
        // A ready element notifies the listener at once with false; otherwise the dispatcher fetch
        // continues through GroupLoadCallback.
        if ( isFrozen() )
        	listener.onUpdate(this, false);
        else 
        	getSession().getDispatcher().fetch(elementKey, new GroupLoadCallback(this, listener) );
    }

	static void requestActivation(GroupElement element, ClearanceListener listener) {
		// With no clearance manager the listener is told immediately with false instead of
		// activating.
		final ClearanceManager manager = element.getSession().getClearanceManager();
		if ( manager != null )
			element.setKey(manager).activate(element, listener);
		else
			listener.onUpdate(element, false);
	}

	@Deprecated
	public final void clearState() {
		// Turns a root element into a fallback-mode element using its own key, and clears the
		// roles' fixed key, so tryUnlock takes the fallback path afterwards.
		boundState = null;
		fallbackState = key;
		groupRoles.setFixedKey(null, false);
	}
	
    public final void clearDirty() {
    	dirty = false;
    }
    
	@Override
	@SneakyThrows(ConnectionError.class)
	public final boolean isValid() {
		return getStorageStrict().hasPassword();
	}
	
    @SneakyThrows(ElementException.class)
    public final Collection<ElementKey> listMemberIds() throws ConnectionError {
    	final Collection<ElementKey> members;
        if ( isInGroup() ) {
    		// In a group, activation runs before member ids are decrypted with the key from
    		// fetchState; legacy elements read all members from the GroupState under the legacy
    		// key pair.
    		activateIfNeeded();
            members = groupRoles.collectMemberIds(fetchState(), getMetaProvider());
        }
        else
            members = ((GroupState) getMetaProvider().getMeta(new KeyPair(elementKey, legacyEntityId))).getAllMembers();
        return members;
    }

    @Deprecated
    public final ElementKey getLegacyEntityId() {
        return legacyEntityId;
    }

    @Override
    protected final ElementKey[] collectKeys(MetaProvider appManager, int max) {
        return collectKeys(max);
    }

    @Override
    public final ElementKey[] collectKeys(int max) {
        final ElementKey[] result = new ElementKey[max];
        result[0] = elementKey;
        return result;
    }

	@Override
	public final FilePath createSnapshot(MetaProvider provider) 
	{
		return new FilePath(groupInfo);
	}

	@Override
	public final void forwardTo(ResultListener handler) {
		// Completes synchronously; null is passed because createSnapshot only uses groupInfo.
		handler.onSuccess(createSnapshot((MetaProvider) null));
	}

	@Override
	public final Link createRef() {
		return new Link(elementKey);
	}

	@Override
	public final void setName(FileName name) {
		throw new RuntimeException();
	}

	@Deprecated
	public final KeyPair getLegacyKeyPair() {
		return new KeyPair(elementKey, legacyEntityId);
	}

	public final GroupRoom getParentRoom() {
		return getSessionInfo();
	}

	@Override
	public final void copyIfNotDecrypted(Element element) throws ConnectionError {
		// A readable source element lends its storage's own key, and the cast assumes it is a
		// GroupElement; a SerializationException is tolerated only if this element already ended
		// up decrypted. An unreadable source is decrypted with its element key instead.
		if ( element.isReadable() ) {
			try 
			{
				getStorageStrict().unlockWithPowerKey(this, ((GroupElement) element).getStorageStrict().getOwnKey());
			}
			catch ( SerializationException e ) {
				assert isDecrypted();
			}
		}
		else
			decryptWithKey(element.key);
	}

	@Override
	@SneakyThrows
	public final void decryptIn(MetaProvider provider) {
		// Local keys are tried first; on failure the element is unlocked through the session room
		// and the call blocks on the FutureResult until unlockFromRoot reports back.
		try {
			if ( ! isDecrypted() )
				tryUnlock();
		}
		catch ( ConnectionError e ) {
			final GroupRoom root = getSessionInfo();
			if ( root == null )
				throw new ConnectionError("there is no root element to unlock this element", this);
			final FutureResult result = new FutureResult(getKeyPair());
			unlockFromRoot(provider, root, result);
			result.getResult();
		}
	}

	@Override
	@SneakyThrows(ElementException.class)
	public final void addListener(ElementListener handler) 
	{
		// Asynchronous counterpart of decryptIn: a missing room is reported to the handler instead
		// of being thrown.
		try {
			tryUnlock();
			// Success is reported through elementArrived, as in unlockFromRoot.
			handler.elementArrived(this);
		}
		catch ( ConnectionError e ) {
			final GroupRoom root = this.getSessionInfo();
			if ( root == null )
				handler.errorOccurred(new ConnectionError("there is no root element to unlock this element", this));
			else {
				unlockFromRoot(getMetaProvider(), root, handler);
			}
		}
	}
	
	@Override
	@SneakyThrows
	public final void assignFrom(Element element) 
	{
		// Precondition: not yet decrypted. The element argument must be a GroupRoom, and an
		// ElementException from waiting is rethrown as a ConnectionError.
		assert ! isDecrypted();
		try {
			tryUnlock();
		}
		catch ( ConnectionError e ) {
			try {
				GroupRoom root = (GroupRoom) element;
				final FutureResult f = new FutureResult(getKeyPair());
				unlockFromRoot(getMetaProvider(), root, f);
				f.getResult();
			}
			catch ( ElementException e2 ) {
				throw new ConnectionError(this, e2);
			}
		}
	}

	public final void unlockFromRoot(MetaProvider provider, GroupRoom root, ElementListener handler) throws ElementException {
		// Three routes: in a group without a member entry, a grant key from the clearance manager;
		// in a group with one, a fetch of the member entry under the member's keyId handed to
		// RootUnlockCallback; out of a group, a fetch of the room's legacy entry handed to
		// MemberUnlockCallback.
		if ( isInGroup() ) {
			final NodeRef member = root.getMember(elementKey);
			if ( member == null ) {
				try {
					final SymmetricKey groupKey = root.getSession().getClearanceManager().nodeState(elementKey).getGrantKey(elementKey);
					if ( groupKey != null ) {
						applyChange(groupKey);
						handler.elementArrived(this);
					}
					else
						handler.errorOccurred(new ConnectionError(Messages.get("Error.GroupElement.NoMember"), this));
				}
				catch ( Exception e ) {
					final ConnectionError error = new ConnectionError(Messages.get("Error.GroupElement.NoMember"), this);
					error.initCause(e);
					handler.errorOccurred(error);
				}
			}
			else
				provider.fetch(null, new KeyPair(elementKey, member.keyId), new RootUnlockCallback(this, root, member, handler, provider));
		}
		else {
			final MemberRecord entry = root.getLegacyEntry(elementKey);
			if ( entry == null )
				handler.errorOccurred(new ConnectionError(Messages.get("Error.GroupElement.NoMember"), this));
			else
				getMetaProvider().fetch(entry, getLegacyKeyPair(), new MemberUnlockCallback(this, entry, handler));
		}
	}

	public final void createCacheRequest(Role role) throws ConnectionError {
		// Only an unreadable element is touched; it is unlocked with the role's group key, and an
		// admin role also refreshes groupRoles, with MessageException rethrown unchecked.
		if ( ! isReadable() ) {
			try {
				assert role.isDecrypted();
				assert role.getGroupKey() != null : elementKey + ", " + role.elementKey + ", " + role.key;
				getStorageStrict().unlockWithParentKey(this, role.getGroupKey());
				if ( role.isGroupAdmin() ) {
					try {
						groupRoles.updateFromRole(role);
					}
					catch ( MessageException e ) {
						throw new RuntimeException(e);
					}
				}
			}
			catch ( SerializationException e ) {
				// A SerializationException is ignored when the element became readable anyway.
				if ( ! isReadable() )
					throw new ConnectionError(this, e);
			}
			catch ( AssertionError e ) {
				// An AssertionError, raised only with assertions enabled, is reported once per
				// instance and then turned into a ConnectionError.
				if ( ! reported ) {
					new ErrorReporter().report("Group access", PlainThreadDumper.buildReport(new Throwable[]{e}));
					reported = true;
				}
				throw new ConnectionError(this);
			}
		}
	}

	@Override
	@SneakyThrows
	public final void loadPublicFolder() {
		tryUnlock();
	}

	@Override
	public final byte[] getChildTypes() {
		return new byte[]{15, 18, 27};
	}

	private void tryUnlock() throws ConnectionError {
		// Root elements unlock with boundState; others need fallbackState, and its absence throws
		// the ConnectionError that makes decryptIn, addListener and assignFrom go through the
		// room.
		if ( isRootElement() ) {
			try {
				getStorageStrict().unlockWithParentKey(this, boundState);
			}
			catch ( SerializationException e ) {
				assert isDecrypted();
			}
		}
		else {
			if ( fallbackState == null )
				throw new ConnectionError(this);
			decryptWithKey(fallbackState);
		}
	}

	@Override
	public final SymmetricKey createNode(MetaProvider provider) throws ElementException {
		final SymmetricKey generated = super.createNode(provider);
		// Keeps fallback mode in step with the newly generated key; elements without a fallback
		// key stay without one.
		if ( fallbackState != null )
			fallbackState = generated;
		return generated;
	}

	@Override
	public final void inheritFrom(MetaProvider provider) throws MetadataException, ElementException, WrappedCacheException {
		// getUser returns elementKey, so the parent message is looked up under this element's key
		// and its parent key.
		final EncryptedMessage message = (EncryptedFolder) provider.get(new KeyPair(getUser(), getParentKey()));
		// An in-group admin writes role keys before the group key is read; legacy elements take
		// the key from the GroupState's current peer.
		if ( isInGroup() && loadRootElement().isGroupAdmin() )
			groupRoles.writeRoleKeys(provider, getStorageStrict().getPassword(), requireAdminRole(), fetchState());
		final SymmetricKey groupKey = isInGroup() ? loadRootElement().getGroupKey() : ((GroupState) provider.getMeta(getLegacyKeyPair())).requireCurrentPeer().getGroupKey();
		checkReadable(provider, message.getKey(), new KeyOnlyMeta(groupKey));
	}

	@Override
	public final PublicKey getPublicKey() {
		throw new SilentRuntimeException();
	}

	@Override
	public final long resolveStamp(MetaProvider provider) {
		// Only root elements report their stamp; every other element reports 0.
		return isRootElement() ? stamp : 0L;
	}

	@Override
	public final void applyChange(SymmetricKey parentKey) throws ConnectionError {
		try {
			// Precedence is boundState, then parentKey when there is no fallback key, then
			// fallbackState; a fallback-mode element ignores parentKey, so passing a key K
			// decrypts with fallbackState.
			if ( isRootElement() )
				getStorageStrict().unlockWithParentKey(this, boundState);
			else if ( fallbackState == null )
				decryptWithKey(parentKey);
			else
				decryptWithKey(fallbackState);
		}
		catch ( SerializationException e ) {
			assert isDecrypted();
		}
	}

	public final boolean isInGroup() {
		return groupRoles != null;
	}

	@Override
	protected final Record decrypt(MetaProvider provider) throws ConnectionError, EmptyRequestException {
		Record resolver;
		// In a group the record signs with the admin role, then the root role, then the room's
		// transport, each tried only when the previous lookup throws an ElementException.
		if ( isInGroup() ) {
			try {
				final Role role = getUnlockedRole(groupRoles.getAdminRoleId());
				assert role.isDecrypted();
				resolver = new MarkerRecord(role.getSignature());
			}
			catch ( ElementException e ) {
				try {
					resolver = new MarkerRecord(loadRootElement().getSignature());
				}
				catch ( ElementException e2 ) {
					resolver = new MarkerRecord(getSession().getRoom().getTransport());
				}
			}
		}
		else
			resolver = getSessionInfo().getLegacyEntry(elementKey) != null ? new MarkerRecord(loadRootElement().getSignature()) : createFallbackListing((EmptyRequestException) null);
		return resolver;
	}

	@Override
	public final AccessLevel getAccessLevel() {
		AccessLevel level;
		try {
			// The level comes from the admin role when it can be obtained; otherwise from the root
			// role, or NONE without one.
			if ( isInGroup() ) {
				try {
					level = requireAdminRole().getLevelFor(elementKey);
				}
				catch ( ElementException e ) {
					if ( loadRootElement() == null )
						level = AccessLevel.NONE;
					else {
						level = loadRootElement().getLevelFor(elementKey);
						// A linked element whose level allows ADD_FILES but has no group access is
						// cut back to its folder-restricted form.
						if ( super.isLinked() && level.allows(Privilege.ADD_FILES) && ! hasGroupAccess() )
							level = level.toFolderRestricted();
					}
				}
			}
			else {
				final GroupRoom root = getSessionInfo();
				if ( root != null && root.getLegacyEntry(elementKey) != null )
					level = loadRootElement().getLevelFor(elementKey);
				else
					level = AccessLevel.NONE;
			}
		}
		catch ( ElementException e ) {
			// Any ElementException along the way yields NONE instead of propagating.
			level = AccessLevel.NONE;
		}
		return level;
	}

	@Override
	public final void collectRefs(Set<KeyPair> set) {
		collectExtra(set);
	}

	@Override
	public final void collectExtra(Set<KeyPair> set) {
		set.add(getKeyPair());
	}

	@Override
	public final ElementKey getUser() {
		return elementKey;
	}

	@Override
	public final NodeAccessor getSessionElement() {
		return this;
	}

	@Override
	public final ElementKey getNodeKey() {
		return getSession().nodeKey();
	}

	@Override
	public final ElementKey getSelfKey() {
		return getSession().selfKey();
	}

	@Override
	public final Signature2 getParentNode() throws ConnectionError {
		final Role role = loadRootElement();
		return super.isLinked() ? role.getSignature() : getSessionInfo().getTransport();
	}

	@Override
	protected final Delivery createDelivery() {
		return null;
	}

	@SneakyThrows(ElementException.class)
	public final Role requireAdminRole() throws ConnectionError {
		// The check passes for a group admin or the owner; otherwise the group must be welcomed by
		// its company and the user must be that company's current admin. A group absent from its
		// company throws IllegalStateException, and no company means no access.
		if ( ! hasAdminRole() && ! ownerId.equals(getSession().selfKey()) ) {
			boolean companyAdmin;
			if ( company != null ) {
				final CompanyElement companyElement = (CompanyElement) getMetaProvider().getMeta(new KeyPair(company.getKey()));
				if ( ! companyElement.isWelcomed(elementKey) )
					throw new IllegalStateException("Group " + elementKey + " does not belong to company " + companyElement.elementKey);
				companyAdmin = companyElement.isCurrentAdmin();
			}
			else
				companyAdmin = false;
			if ( ! companyAdmin )
				throw new ConnectionError("current user cannot get access to group admin role object, as he/she is not group admin", this);
		}
		// Whoever passes gets the admin role unlocked, through getUnlockedRole.
		final Role role = getUnlockedRole(groupRoles.getAdminRoleId());
		assert role.isGroupAdmin() && role.isDecrypted();
		return role;
	}

	public final Role getRole(ElementKey roleId) {
		return groupRoles.getRole(roleId);
	}

	public final Role getUnlockedRole(ElementKey roleId) throws ConnectionError {
		final Role role = getRole(roleId);
		// A role is usable if already decrypted or the roles' fixed key opens it; otherwise the
		// root role shares its key, flagged when the role is the default one.
		if ( ! role.isDecrypted() && ! groupRoles.applyFixedKey(role) ) {
			final Role rootRole = loadRootElement();
			assert rootRole.isDecrypted();
			rootRole.shareKeyWith(role, roleId.equals(groupRoles.getDefaultRoleId()));
		}
		assert role.isDecrypted();
		return role;
	}

	public final boolean hasAdminRole() throws ConnectionError {
		// Short-circuits, so the root role is only loaded when group access exists.
		return hasGroupAccess() && loadRootElement().isGroupAdmin();
	}

	private boolean hasGroupAccess() throws ConnectionError {
		boolean access = false;
		// In a group, access means a member entry in the session room; legacy access means a root
		// role exists.
		if ( isInGroup() ) {
			final GroupRoom root = getSessionInfo();
			if ( root != null && root.getMember(elementKey) != null )
				access = true;
		}
		else if ( loadRootElement() != null )
			access = true;
		return access;
	}

	public final Role getDefaultRole() throws ConnectionError {
		return getUnlockedRole(groupRoles.getDefaultRoleId());
	}

	@SneakyThrows(ElementException.class)
	public final Role loadRootElement() throws ConnectionError {
		// Returns null when the session has no room.
		Role role = null;
		final GroupRoom root = getSessionInfo();
		if ( root != null ) {
			if ( isInGroup() ) {
				final NodeRef member = root.getMember(elementKey);
				if ( member == null ) {
					try {
						// A non-member falls back to the default role opened with the storage
						// password; if it stays locked, or a CryptoException occurs, NoMember is
						// thrown.
						role = groupRoles.getDefaultRole(getStorageStrict().getPassword());
						if ( ! role.isDecrypted() )
							throw new ConnectionError(Messages.get("Error.GroupElement.NoMember"), this);
					}
					catch ( CryptoException e ) {
						throw (ConnectionError) new ConnectionError(Messages.get("Error.GroupElement.NoMember"), this).initCause(e);
					}
				}
				else {
					// A member's entry under its keyId names the role via getNextNode, and the
					// role is unlocked from that entry when needed.
					final ValueLeaf entry = (ValueLeaf) getMetaProvider().requestMeta(null, new KeyPair(elementKey, member.keyId));
					role = groupRoles.getRole(entry.getNextNode());
					if ( ! role.isDecrypted() )
						role.updateKey(root, member, entry);
					if ( ! roleChecked && role.isGroupAdmin() ) {
						// The first admin load checks membership rules and starts an
						// UpdateMembershipTransaction when they fail.
						if ( ! groupRoles.isMemberAllowed() )
							new UpdateMembershipTransaction(this).activate();
						roleChecked = true;
					}
					assert role.isDecrypted() : elementKey;
				}
			}
			else {
				role = ((GroupState) getMetaProvider().requestMeta(null, getLegacyKeyPair())).requireCurrentPeer();
				if ( role.isGroupAdmin() && ! adminChecked ) {
					adminChecked = true;
					new GroupTransaction(this).activate();
				}
				assert role.isDecrypted() : elementKey;
			}
		}
		return role;
	}

	public final SymmetricKey decryptRoleKey(ElementKey roleId) throws ConnectionError {
		try {
			// The role's stored key is opened with the group state key from fetchState; a
			// CryptoException becomes an unchecked BaseRuntimeException.
			return groupRoles.getRole(roleId).getStore().applyTransform(fetchState());
		}
		catch ( CryptoException e ) {
			throw new BaseRuntimeException(e);
		}
	}

	@Override
	public final SerializableSignature openEntryList() throws ConnectionError {
		SerializableSignature signature;
		try {
			// Without a usable root role, the default role's signature is used.
			signature = loadRootElement().getSignature();
		}
		catch ( ConnectionError e ) {
			signature = getDefaultRole().getSignature();
		}
		return signature;
	}

	@Override
	public final byte getType3() {
		return 6;
	}

	@Override
	public final short getTypeId() {
		return 5;
	}

	@Override
	public final boolean hasAccess(ElementKey entityId) {
		// Ignores entityId: root elements grant access to anyone, others to no one.
		return isRootElement();
	}
    
    public final void unlockWithAdminRole( final Role step ) throws InterruptedException
	{
    	assert step.isDecrypted() : "group admin role is unreadable";
    	try {
    		// Makes the element readable with the admin role before membership is checked.
    		createCacheRequest(step);
    		assert isReadable();
        	      	
        	final GroupRoom root = getSessionInfo();
        	// Without a member entry an InviteTransaction is started and awaited; if it fails with
        	// FacadeBaseException the method returns quietly.
        	if ( root.getMember( elementKey ) == null ) {
                final Transaction transaction = new InviteTransaction(getSession(), elementKey, root.getUser(), null);
    			transaction.activate();
    			try {
    				transaction.awaitSettled();
                }
    			catch ( FacadeBaseException e ) {
    				return;
                }
    		}
        	try {
    			// A member who still lacks the admin role has its member entry fetched, and
    			// NotifyHandler continues from there.
    			if ( hasGroupAccess() && ! hasAdminRole() ) {
    				final GroupRoom room = getSessionInfo();
            		final ElementKey memberId = room.getMember(elementKey).keyId;
            		getMetaProvider().fetch(room, new KeyPair(elementKey, memberId), new NotifyHandler(this, room, memberId, step));
            	}
    		}
        	catch ( ElementException e ) {
        		throw new RuntimeException(e);
        	}
        }
    	catch ( ConnectionError e ) {
			LOG.warn("@robin could not unlock group element " + elementKey + "with group admin role");
    	}
    }

	@Override
	public final int readFields(ByteBuffer p2)
	{
		final int size = super.readFields( p2 );
		// The field count is a signed byte, so a count above 127 reads as negative and the loop
		// reads no fields.
		final int fields = p2.get();
		for ( int i = 0; i < fields; i++ ) {
			final int custom = Serializer.readLength(p2);
			final int headerType = p2.getInt();
			final int position = p2.position();
			// Dispatch is by tag, not order, so fields may arrive in any order; unknown tags are
			// kept through addExtraField.
			switch ( headerType ) {
			case 95460830:
				digestSource = ByteArrayDigestSource.read(p2);
				break;
			case -485371922:
				description = Serializer.readString(p2);
				break;
			case 3373707:
				groupInfo = PlainName.read(p2);
				break;
			case 950484093:
				company = KeyedEntry.read(p2);
				break;
			case 2019558773:
				fallbackState = SymmetricKey.deserialize(p2);
				break;
			case -1423461020:
				groupRoles = (GroupRoles) BaseMessage.deserialize(p2);
				break;
			case 1975925418:
				changeSet = FolderIndex.read(p2);
				break;
			case 1976159546:
				legacyEntityId = ElementKey.read(p2);
				break;
			case 1606351021:
				boundState = SymmetricKey.deserialize(p2);
				break;
			case -2077292496:
				ownerId = ElementKey.read(p2);
				break;
			case 721032100:
				clearances = (GroupClearances) BaseMessage.deserialize(p2);
				break;
			default: 
				addExtraField(p2, custom, headerType, size); 
			}
			// Called after every field with the position recorded before its body and the declared
			// length.
			readExtraField(p2, position, custom, headerType);
		}
		// The extra one accounts for the field count byte.
		return size + 1;
	}

	/**
	 * Fields are split across two buffers. base carries groupRoles, ownerId, legacyEntityId,
	 * groupInfo, changeSet, fallbackState and boundState. p2 carries company, digestSource,
	 * clearances and description. Each field is a header placeholder, then the body, then
	 * patchLength. Null fields are not written, and they stay null when read back.
	 */
	@Override
	public final int computeLength(ByteBuffer base, ByteBuffer p2) {
		// Starts at one to count company and is reset to zero when there is no company; with only
		// company and description present it ends at 2.
		int advancedFields = 1;
		int size = super.computeLength(base, p2);
		// Count placeholders are reserved first and filled in after every field has been written.
		final int countPosition = writeLengthPlaceholder(base);
		final int advancedCountPosition = writeLengthPlaceholder(p2);
		int fields;
		if ( groupRoles != null ) {
			final int pos = writeHeaderPlaceholder( base, -1423461020 );
	    	groupRoles.toBytes(base);
	    	patchLength( base, pos );
	    	fields = 1;
		}
		else
			fields = 0;
		if ( company != null ) {
			final int pos = writeHeaderPlaceholder( p2, 950484093 );
			company.write(p2);
			patchLength( p2, pos );
		}
		else
			advancedFields = 0;
		if ( digestSource != null ) {
			advancedFields++;
			final int pos = writeHeaderPlaceholder( p2, 95460830 );
			digestSource.writeTo(p2);
			patchLength( p2, pos );
		}
		if ( ownerId != null ) {
			fields++;
	    	final int pos = writeHeaderPlaceholder( base, -2077292496 );
	    	ownerId.write(base);
	    	patchLength( base, pos );
		}
		if ( clearances != null ) {
			advancedFields++;
	    	final int pos = writeHeaderPlaceholder( p2, 721032100 );
	    	clearances.toBytes(p2);
	    	patchLength( p2,  pos );
		}
		if ( description != null ) {
			advancedFields++;
	    	final int pos = writeHeaderPlaceholder( p2, -485371922 );
	    	Serializer.writeString(description, p2);
	    	patchLength( p2, pos );
		}
		if ( legacyEntityId != null ) {
			fields++;
	    	final int pos = writeHeaderPlaceholder( base, 1976159546 );
	    	legacyEntityId.write(base);
	    	patchLength( base, pos );
		}
		if ( groupInfo != null ) {
			fields++;
	    	final int pos = writeHeaderPlaceholder( base, 3373707 );
	    	groupInfo.toBytes(base);
	    	patchLength( base, pos );
		}
		if ( changeSet != null ) {
			fields++;
	    	final int pos = writeHeaderPlaceholder( base, 1975925418 );
	    	changeSet.writeTo(base);
	    	patchLength( base, pos );
		}
		if ( fallbackState != null ) {
			fields++;
	    	final int pos = writeHeaderPlaceholder( base, 2019558773 );
	    	fallbackState.writeTo(base);
	    	patchLength( base, pos );
		}
	    if ( boundState != null ) {
	    	fields++;
	    	final int pos = writeHeaderPlaceholder( base, 1606351021 );
	    	boundState.writeTo(base);
	    	patchLength( base, pos );
	    }
	    // The two counts go back into the placeholders as bytes; the returned size adds one,
	    // matching readFields.
	    writeFieldGroup( base, (byte) fields, countPosition, size );
	    writeField( p2, (byte) advancedFields, advancedCountPosition, size );
		return size + 1;
	}
}
