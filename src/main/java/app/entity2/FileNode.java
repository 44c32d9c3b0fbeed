/*
 * An abstract tree node that has a name and runs in one of two modes that decide where its
 * children live. In slot mode, children and a staged link (slot 27) sit in the ByteTree slots. In
 * business-group mode, children come from a JournaledChildren record loaded through a
 * MetaProvider, and the record key, its symmetric key and the staged link are held in fields.
 * setPending switches the mode on and takePendingNode switches it off, so the mode flag and the
 * record key change together. Child names are hashed with the handler's recovery key when there is
 * one, otherwise with the parent's key bytes; readFields and computeLength store the fields as
 * id-tagged entries.
 */
package app.entity2;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.access.KeyPair;
import app.access.LoginName;
import app.access.SlotCodes;
import message2.ChangeSet;
import app.collections.ChainedCollection;
import errors.NoMatchFoundException;
import app.protocol.CryptoException;
import errors.ConnectionError;
import errors.ElementException;
import errors.NamedKeyExceptionA;
import app.queue.MetaExecutor;
import app.state.SubsetFilter;
import flags.Flags;
import app.melvenex.FileMeta;
import app.melvenex.MelveNex;
import app.melvenex.MetaBase;
import protocol.BaseRuntimeException;
import protocol.GeneralException;
import app.conflict.ItemConflictException;
import app.journal.JournaledChildren;
import app.links.LinkRenameException;
import app.clearance.BlockingClearanceListener;
import app.clearance.ClearanceListener;
import app.transaction.LockSet;
import app.lookup.ChildLookup;
import app.meta.api.MetaProvider;
import app.entity.Element;
import app.entity.SessionView;
import app.security.SymmetricKey;
import app.codec2.Serializer;
import app.sync.SyncOperation;
import tree.ByteTree;
import tree.KeyFilter;
import tree.FolderNode;
import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import lombok.SneakyThrows;

/**
 * Subclasses supply isFrozen, addListener, getSyncOperation and getChildTypes, and may override
 * getChildTable; with the base getChildTable every name-based link operation finds no table.
 */
@SuppressWarnings({"ProtectedField", "NonConstantFieldWithUpperCaseName"})
public abstract class FileNode extends BaseEntry {
    // Business-group mode flag returned by isBusinessGroup; setPending and readFields set it and
    // takePendingNode clears it.
    private boolean active;

    // Stays null until it is set; getName then falls back to checkPotentials and finally to
    // NOT_FOUND.
    private FileName name;

    // Key of the JournaledChildren record; getPendingNode and loadRecord assert that it is
    // non-null.
    private ElementKey pendingNode;

    // Used only in business-group mode; in slot mode the staged link stays in the slot tree under
    // slot 27.
    private ElementKey stagedLink;

    // Set together with the record key in setPending and compared with the record's key in
    // updateCryptoKey and verifyKeys.
    private SymmetricKey cryptoKey;

    // Read only from the header section and consumed once by checkPotentials.
    @Deprecated private FileName potentialName;

    // Leaves name null, so the first getName call goes through checkPotentials.
    public FileNode(ElementKey key, ElementKey secondaryKey, long uniqueNumber, SessionView sessionView) {
        super(key, secondaryKey, uniqueNumber, sessionView);
    }

    // The name is set through the overridable setName only after the super constructor has run.
    public FileNode(ElementKey selfKey, FileNode parent, FileName name, long uniqueNumber, boolean terminated) throws ItemConflictException {
        super(selfKey, parent, uniqueNumber, terminated);
        setName(name);
    }

    // The filter's revision becomes the child's unique number. With Flags.BUSINESS_GROUP, a
    // journal record is made for the child and setPending switches the child into business-group
    // mode with the record's key. The record is also added to the lock set, so it travels with the
    // same locked changes. Without the flag the child stays in slot mode.
    public EncryptedFolder createChild(FileName name, SubsetFilter filter, boolean terminated, LockSet locks) throws ItemConflictException {
        // 15 is the type code of a folder key
        EncryptedFolder idx = new EncryptedFolder(keyForType((byte) 15), this, name, filter.getRevision(), terminated);
        if (Flags.BUSINESS_GROUP) {
            JournaledChildren newTable = new JournaledChildren(idx);
            idx.setPending(newTable.elementKey, newTable.key);
            locks.addElement(newTable);
        }
        return idx;
    }

    public final EncryptedFolder createChild(FileName name, SubsetFilter filter, LockSet locks) throws ItemConflictException {
        return createChild(name, filter, false, locks);
    }

    // The sibling's isPrimary value is passed on as the terminated flag of the new child.
    public final EncryptedFolder createSibling(EncryptedFolder sibling, SubsetFilter filter, LockSet locks) throws ItemConflictException {
        return createChild(sibling.getName(), filter, sibling.isPrimary(), locks);
    }

    // Synchronized so that the one-time consumption of the potential name happens once. For
    // example, with name null and potentialName "a", the first call stores "a" in name and later
    // calls return it directly.
    @Override
    public synchronized FileName getName() {
        if (name == null) {
            name = checkPotentials();
        }
        return name == null ? FileName.NOT_FOUND : name;
    }

    /** A folder is found under its name (NOT_FOUND while it has none). */
    @Override
    public FileName getFileName() {
        return getName();
    }

    // The potential name is used only when super finds nothing, and the finally block clears it
    // even if reading it fails. A second call therefore gets null from this field.
    @Override
    public final FileName checkPotentials() {
        FileName res = super.checkPotentials();
        if (res == null) {
            try {
                res = potentialName;
            } finally {
                potentialName = null;
            }
        }
        return res;
    }

    @Override
    public void setName(FileName name) {
        assignName(name);
    }

    // A null name is logged with a stack trace but still stored, so the next getName retries
    // checkPotentials.
    protected final void assignName(FileName name) {
        if (name == null) {
            logger.error("WB-643 null name found", new Exception());
        }
        this.name = name;
    }

    // The given owner and poster are used only when no owner is stored yet, or when the stored
    // poster is type C and differs from this node's key. In every other case the stored pair is
    // kept, and created is always passed through.
    @Override
    public final void setOwner(LoginName user, ElementKey poster, long created) {
        ElementKey tmp = getPoster();
        LoginName lastUser = getOwnerLogin();
        // prefer the already stored owner and poster where present
        if (lastUser == null || tmp.isTypeC() && !tmp.equals(elementKey)) {
            super.setOwner(user, poster, created);
        } else {
            super.setOwner(lastUser, tmp, created);
        }
    }

    // Adds nothing here; subclasses can add the keys of their links.
    public void collectLinks(Set<ElementKey> into) {
    }

    // Asserts that the node has no children before it is attached; in business-group mode the
    // record is fetched through handle.getMeta to check this.
    @Override
    public final void attach(FileNode parent, JournaledChildren record, long created, MetaProvider handle) throws NamedKeyExceptionA, ElementException {
        assert isBusinessGroup() ? isChildrenEmpty((JournaledChildren) handle.getMeta(new KeyPair(getUser(), getPendingNode()))) : isChildrenEmpty(null) : this;
        super.attach(parent, record, created, handle);
    }

    // In business-group mode the record is loaded through this node's own provider, but
    // purgeChildren receives the given handle. In slot mode the call goes to the slot tree
    // instead.
    public void addChildren(MetaProvider handle, ElementKey... exceptKeys) throws ElementException, InterruptedException {
        if (isBusinessGroup()) {
            JournaledChildren record = loadRecord(getMetaProvider());
            record.purgeChildren(handle, exceptKeys);
        } else {
            ByteTree slots = getSlots();
            slots.countPresent(exceptKeys);
        }
    }

    // In slot mode the argument is not read and the slot tree's validity decides the answer.
    public final boolean isChildrenEmpty(JournaledChildren child) {
        return isBusinessGroup() ? child.getNotDeletedCount() == 0 : getSlots().isValid();
    }

    public final SymmetricKey getCryptoKey() {
        return cryptoKey;
    }

    // Succeeds only when a child table exists and its updateNode returns true.
    public void renameLink(ElementMetadata link, FileName newName) throws LinkRenameException {
        if (!(getChildTable() != null && getChildTable().updateNode(link, newName))) {
            throw new LinkRenameException("Link to rename could not be found");
        }
    }

    // Each lost link is removed from the child table, but only when both the array and the table
    // exist.
    public void applyLinkUpdates(ElementMetadata[] allLost, HashMap<ElementKey, ArrayList<ChildLink>> restorables, ChangeSet changeSet) {
        if (allLost != null) {
            FolderNode br = getChildTable();
            if (br != null) {
                for (ElementMetadata lk : allLost) {
                    br.removeNode(lk);
                }
            }
        }
    }

    // In business-group mode the record is loaded and decrypted, and its key is asserted to be
    // non-null and equal to the held cryptoKey before it is stored.
    @Override
    public SymmetricKey updateCryptoKey(MetaProvider handle) throws ElementException {
        if (isBusinessGroup()) {
            JournaledChildren record = loadRecord(handle);
            record.decryptIn(handle);
            SymmetricKey key = record.key;
            assert key != null;
            assert key.equals(cryptoKey);
            cryptoKey = key;
        }
        return null;
    }

    /** Brings this node's keys up to date for a save (a business group's from its record) and returns its key. */
    @Override
    protected SymmetricKey createNode(MetaProvider handle) throws ElementException {
        updateCryptoKey(handle);
        return key;
    }

    // Only a business-group node with a record key adds that key to the required set; the optional
    // set is never touched.
    @Override
    public ElementKey collectDependencies(MetaProvider handle, Set<ElementKey> required, Set<ElementKey> optional) throws ElementException {
        if (isBusinessGroup() && pendingNode != null) {
            required.add(getPendingNode());
        }
        return null;
    }

    // Only an assertion, and only in business-group mode: the held key must equal the record's
    // key. The key and meta arguments are not consulted.
    @Override
    public void verifyKeys(MetaProvider handle, SymmetricKey key, MetaBase meta) throws CryptoException, ElementException {
        if (isBusinessGroup()) {
            assert cryptoKey.equals(loadRecord(handle).key);
        }
    }

    // Returns null when there is no child table or no link with that name; otherwise returns the
    // link's secondary key.
    public ElementKey findNodeId(FileName name) {
        ElementKey res = null;
        FolderNode br = getChildTable();
        if (br != null) {
            ElementMetadata link = br.findByName(name);
            if (link != null) {
                res = link.getSecondaryKey();
            }
        }
        return res;
    }

    // Calls the timed variant with timeout 0; a GeneralException is wrapped in a RuntimeException,
    // while NoMatchFoundException and InterruptedException pass through.
    public BaseEntry findChild(KeyFilter query) throws NoMatchFoundException, InterruptedException {
        try {
            return findChild(query, 0);
        } catch (GeneralException e) {
            throw new RuntimeException(e);
        }
    }

    // Activates the node first, waiting up to timeout. Any ElementException raised during the
    // lookup is reported as NoMatchFoundException, with the exception as its cause.
    public final BaseEntry findChild(KeyFilter query, int timeout) throws GeneralException, NoMatchFoundException, InterruptedException {
        // Blocks until the node is activated, or the timeout runs out, before any lookup.
        activateAt(timeout);
        try {
            if (isBusinessGroup()) {
                if (!hasRecoveryKey()) {
                    // without the name salt every child has to be loaded and compared
                    for (ElementKey id : fetchChildren(false, SlotCodes.CHILDREN)) {
                        try {
                            BaseEntry child = (BaseEntry) getMetaProvider().requestMetaSync(this, new KeyPair(getUser(), id), false);
                            if (query.matches(child)) {
                                return child;
                            }
                        } catch (ConnectionError ignored) {
                            // children that cannot be loaded are skipped
                        }
                    }
                    // The cause is attached because a skipped child might have been the match, so
                    // absence is not proven.
                    throw new NoMatchFoundException(this,
                            Collections.singletonList(new ElementException("Unable to decide if given child exists. Tree not fully readable")),
                            query.key);
                }
                // With a recovery key the plain name hash identifies the child directly in the
                // record's cache; a miss throws with no causes.
                ElementKey id = loadRecordSync().findChildCached(computeHashPlain(query.key));
                if (id == null) {
                    throw new NoMatchFoundException(this, null, query.key);
                }
                return (BaseEntry) getMetaProvider().requestMetaSync(this, new KeyPair(getUser(), id), false);
            }
            // Slot mode hands the query to a ChildLookup and waits with the same timeout.
            ChildLookup lookup = new ChildLookup(getMetaProvider(), this, query);
            lookup.start();
            return lookup.await(timeout);
        } catch (ElementException e) {
            throw new NoMatchFoundException(this, Collections.singletonList(e), query.key);
        }
    }

    // The existing links are captured before the key list is built. The list holds every recursive
    // child key (plus the staged link), this node's key and, in business-group mode, the record
    // key; the session is then notified of the change.
    public final void saveChildList() throws ElementException, InterruptedException {
        ElementMetadata[] existingLinks = getChildTable() == null ? null : getChildTable().getAllChildren();
        List<ElementKey> ids = new ArrayList<>();
        for (ElementKey id : listChildrenAll(true)) {
            ids.add(id);
        }
        ids.add(elementKey);
        if (isBusinessGroup()) {
            ids.add(getPendingNode());
        }
        getSession().notifyChanged(getUser(), ids, existingLinks);
    }

    public final void activateIfNeeded() {
        if (!isFrozen()) {
            activate(getMetaProvider());
        }
    }

    // Frozen nodes get no listener; otherwise a NodeListener is registered, and its callbacks do
    // nothing.
    public final void activate(MetaProvider handle) {
        if (!isFrozen()) {
            addListener(handle, new NodeListener(this));
        }
    }

    // Waits with timeout 0 and rethrows a GeneralException unchecked as a BaseRuntimeException.
    public final void activateDefault() {
        try {
            activateAt(0);
        } catch (GeneralException e) {
            throw new BaseRuntimeException(e);
        }
    }

    // Registers a BlockingClearanceListener and waits on it; frozen nodes return at once without
    // waiting.
    public final void activateAt(int timeout) throws GeneralException {
        if (!isFrozen()) {
            if (logger.isDebugEnabled()) {
                String message = "Activating " + this;
                logger.trace(message);
            }
            BlockingClearanceListener listener = new BlockingClearanceListener();
            addListener(getMetaProvider(), listener);
            listener.await(timeout);
        }
    }

    public FolderNode getChildTable() {
        return null;
    }

    @Override
    public boolean isLocal() {
        // True only in development mode, in slot mode and when slow mode is off.
        return Flags.developmentMode && !isBusinessGroup() && !Flags.slowMode;
    }

    public boolean isBusinessGroup() {
        return active;
    }

    // Example: with a recovery key the parent is ignored and the plain hash is returned. Without
    // one, the parent must be a FileMeta, and its key bytes salt the hash.
    public final long computeNameHash(FileName name, MetaBase parent) {
        if (hasRecoveryKey()) {
            return computeHashPlain(name);
        }
        assert parent != null : "Parent is not fully readable -> a child's crypto must be passed in.";
        assert parent instanceof FileMeta : "The file-name-salt should always be readable outside of business-groups.";
        return computeHashWithKey(name, ((FileMeta) parent).getKeyBytes());
    }

    // Falls back to the recovery-key hash whenever one exists, so hashKey is ignored in that case.
    @SuppressWarnings("SameParameterValue")
    public final long computeHashWithKey(FileName name, byte[] hashKey) {
        if (hasRecoveryKey()) {
            return computeHashPlain(name);
        }
        assert hashKey != null;
        return MelveNex.hashToLong(name, hashKey);
    }

    // Callers must first make sure a recovery key exists; only the assertion checks this.
    public final long computeHashPlain(FileName name) {
        assert hasRecoveryKey();
        return MelveNex.hashToLong(name, ((MelveNex) getHandler()).getRecoveryKeyBytes());
    }

    private boolean hasRecoveryKey() {
        return ((MelveNex) getHandler()).getRecoveryKeyBytes() != null;
    }

    /** The element that a change of this node's children locks: its journal record in a business group, else the node. */
    public final KeyPair getLockTarget() {
        return new KeyPair(getUser(), isBusinessGroup() ? getPendingNode() : elementKey);
    }

    /** This node's journal record as locked in the given set; null outside a business group. */
    public final JournaledChildren openJournal(LockSet locks) {
        // The lock set returns the element it holds for that key, and that element is cast to the
        // record type.
        return isBusinessGroup() ? (JournaledChildren) locks.addElement(new KeyPair(getUser(), getPendingNode())) : null;
    }

    public final ElementKey getPendingNode() {
        assert pendingNode != null;
        return pendingNode;
    }

    // Returns null instead of tripping the assertion when no record key is set.
    public final JournaledChildren getRecordIfSet(MetaProvider handle) {
        return pendingNode == null ? null : loadRecord(handle);
    }

    // SneakyThrows lets an ElementException from requestMeta propagate without appearing in the
    // signature.
    @SneakyThrows(ElementException.class)
    public final JournaledChildren loadRecord(MetaProvider handle) {
        assert pendingNode != null;
        return (JournaledChildren) handle.requestMeta(this, new KeyPair(getUser(), pendingNode));
    }

    // Asserts that the caller is not a MetaExecutor thread before making the synchronous request.
    private JournaledChildren loadRecordSync() throws ElementException, InterruptedException {
        assert !MetaExecutor.isExecutorThread();
        assert pendingNode != null;
        return (JournaledChildren) getMetaProvider().requestMetaSync(this, new KeyPair(getUser(), pendingNode), true);
    }

    // Leaves business-group mode and hands back the record key. The staged link and cryptoKey
    // fields keep their values.
    public final ElementKey takePendingNode() {
        active = false;
        ElementKey node = pendingNode;
        pendingNode = null;
        return node;
    }

    public ByteTree getLinkStore() {
        return getSlots();
    }

    // Preconditions: the node is not yet in business-group mode, and a record key is not replaced
    // by another non-null one. The recovery key is ensured before switching, so name hashing can
    // use it afterwards. The staged link is then moved out of slot 27, because from here on
    // hasStagedLink and getStagedLink read the field.
    public final void setPending(ElementKey nodeId, SymmetricKey key) {
        assert pendingNode == null || nodeId == null;
        assert !active;
        ((MelveNex) getHandler()).ensureRecoveryKey();
        pendingNode = nodeId;
        cryptoKey = key;
        active = true;
        // a staged link (slot 27) moves from the slots into its own field
        ByteTree slots = getSlots();
        stagedLink = slots.getChild((byte) 27);
        if (stagedLink != null) {
            slots.removeChild(stagedLink);
        }
    }

    public abstract boolean isFrozen();

    public final boolean hasStagedLink() {
        return isBusinessGroup() ? stagedLink != null : getSlots().containsKey((byte) 27);
    }

    public final ElementKey getStagedLink() {
        return isBusinessGroup() ? stagedLink : getSlots().getChild((byte) 27);
    }

    // Asserts that nothing is staged. The link is stored in the field or the slot tree according
    // to the current mode; a link set before setPending is later moved into the field.
    public final void setStagedLink(ElementKey link) {
        assert !hasStagedLink();
        if (isBusinessGroup()) {
            stagedLink = link;
        } else {
            getSlots().addChild(link);
        }
    }

    public final Collection<ElementKey> listChildrenIn(boolean recursive, MetaProvider handle, byte... categories) throws ElementException {
        return withStagedLink(collectChildren(recursive, handle, categories), categories);
    }

    public Collection<ElementKey> listChildrenAll(boolean recursive, byte... categories) throws ElementException, InterruptedException {
        return withStagedLink(fetchChildren(recursive, categories), categories);
    }

    // Appends the staged link only in business-group mode, since in slot mode it is already among
    // the slot children. It is also appended only when no categories are given or slot 27 is among
    // them. The children are copied into a new collection instead of added to the one they came
    // from.
    private Collection<ElementKey> withStagedLink(Collection<ElementKey> children, byte... categories) {
        if (isBusinessGroup() && hasStagedLink() && (categories == null || categories.length == 0 || ArrayUtils.containsByte(categories, (byte) 27))) {
            ChainedCollection<ElementKey> copy = new ChainedCollection<>();
            copy.addAll(children);
            copy.add(getStagedLink());
            children = copy;
        }
        return children;
    }

    // The asynchronous path: a null handle is replaced by this node's provider before the record
    // is loaded.
    public Collection<ElementKey> collectChildren(boolean recursive, MetaProvider handle, byte... categories) throws ElementException {
        if (isBusinessGroup()) {
            if (handle == null) {
                handle = getMetaProvider();
            }
            return loadRecord(handle).deliverableChildKeys(this, recursive, categories, handle);
        }
        return getSlots().childListWithFilter(this, recursive, ElementKey.orEmptyBytes(categories));
    }

    // The synchronous path: in business-group mode it reads the record's cached child keys.
    public Collection<ElementKey> fetchChildren(boolean recursive, byte... categories) throws ElementException, InterruptedException {
        assert !MetaExecutor.isExecutorThread();
        return isBusinessGroup() ?
                loadRecordSync().cachedDeliverableChildKeys(this, recursive, categories) :
                getSlots().childListWithFilter(this, recursive, ElementKey.orEmptyBytes(categories));
    }

    // Always recursive. Each element is cast unchecked to the caller's type T.
    public final <T extends Element> Collection<T> loadChildren(MetaProvider handle, byte... categories) throws ElementException {
        Collection<T> result = new ArrayList<>();
        if (handle == null) {
            handle = getMetaProvider();
            assert handle != null;
        }
        for (ElementKey id : collectChildren(true, handle, categories)) {
            result.add((T) handle.getMeta(new KeyPair(getUser(), id)));
        }
        return result;
    }

    public int countChildren(boolean recursive) throws ElementException, InterruptedException {
        return countMatchingRec(recursive, getMetaProvider(), true);
    }

    // Wraps an InterruptedException in a RuntimeException; the asynchronous path passes sync as
    // false.
    public int countMatching(boolean recursive, MetaProvider handle) throws ElementException {
        try {
            return countMatchingRec(recursive, handle, false);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Returns 0 when the node is not decrypted, when the record is not decrypted, or when the
    // record shows no children. It counts only DATA_SUBNODES children that accepts approves.
    // Example: recursive with getChildCount 0 returns 0 without listing any child.
    int countMatchingRec(boolean recursive, MetaProvider handle, boolean sync) throws ElementException, InterruptedException {
        int result = 0;
        if (isDecrypted()) {
            JournaledChildren record = null;
            if (isBusinessGroup()) {
                record = sync ? loadRecordSync() : loadRecord(handle);
                if (!record.isDecrypted()) {
                    return result;
                }
                // Read as (recursive and child count 0) or (not recursive and not-deleted count
                // 0).
                if (recursive && record.getChildCount() == 0 || !recursive && record.getNotDeletedCount() == 0) {
                    return result;
                }
            }

            Collection<ElementKey> children = sync ? fetchChildren(recursive, SlotCodes.DATA_SUBNODES) : collectChildren(recursive, handle, SlotCodes.DATA_SUBNODES);
            for (ElementKey id : children) {
                if (accepts(id)) {
                    result++;
                }
            }
        }
        return result;
    }

    // Stops at the first child that accepts approves.
    public boolean hasMatchingChild(boolean recursive, MetaProvider handle, byte... categories) throws ElementException {
        for (ElementKey id : collectChildren(recursive, handle, categories)) {
            if (accepts(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isReadable() {
        // Being readable also needs the handler's own key, not just decryption.
        return isDecrypted() && getHandler().getOwnKey() != null;
    }

    public abstract void addListener(MetaProvider handle, ClearanceListener listener);

    public abstract SyncOperation getSyncOperation();

    /** The operation that syncs this node's storage. */
    public SyncOperation getStorage2() {
        return getSyncOperation();
    }

    public abstract byte[] getChildTypes();

    // Leaves every field at its default until readFields fills it.
    public FileNode() {
    }

    // After the super fields, reads a count byte followed by that many entries, each a length, an
    // int id and the content. An id that matches none of the cases goes to readUnknownField, and
    // endField receives the entry's start offset and size. Returns super's result plus one.
    @Override public int readFields(java.nio.ByteBuffer b) {
        int ret = super.readFields(b);
        byte count = b.get();
        for(int i = 0; i < count; i++) {
            int size = Serializer.readLength(b);
            int id = b.getInt();
            int offset = b.position();
            switch(id) {
                case 3373707: // potentialName
                    potentialName = FileName.fromBuffer(b);
                    break;
                case 1721927247: // name
                    name = FileName.fromBuffer(b);
                    break;
                case 1575595806: // pendingNode
                    pendingNode = ElementKey.read(b);
                    break;
                case -914580405: // stagedLink
                    stagedLink = ElementKey.read(b);
                    break;
                case -1292900026: // cryptoKey
                    cryptoKey = SymmetricKey.deserialize(b);
                    break;
                case -651311998: // active
                    active = Serializer.readBoolean(b);
                    break;
                default: readUnknownField(b, size, id, ret);
            }
            endField(b, offset, size, id);
        }
        return ret + 1;
    }

    // Writes cryptoKey, pendingNode, name and stagedLink to the body only when they are non-null,
    // and writes active every time. potentialName goes to the header alone, with headerCount 1, or
    // 0 when it is absent. Example: a node with only a name writes a body count of 2 and a header
    // count of 0.
    @Override public int computeLength(java.nio.ByteBuffer header, java.nio.ByteBuffer b) {
        byte headerCount = 1;
        int ret = super.computeLength(header, b);
        int headerOffset = computeHeaderSize(header);
        int offset = computeSectionSize(b);

        byte count = 0;
        int field;
        if (cryptoKey != null) {
            count++;
            field = beginField(b, -1292900026);
            cryptoKey.writeTo(b);
            finishField(b, field);
        }
        count++;
        field = beginField(b, -651311998);
        Serializer.writeBoolean(active, b);
        finishField(b, field);
        if (pendingNode != null) {
            count++;
            field = beginField(b, 1575595806);
            pendingNode.write(b);
            finishField(b, field);
        }
        // the deprecated name is only written to the header buffer
        if (potentialName != null) {
            field = beginField(header, 3373707);
            potentialName.toBytes(header);
            finishField(header, field);
        } else {
            headerCount = 0;
        }
        if (name != null) {
            count++;
            field = beginField(b, 1721927247);
            name.toBytes(b);
            finishField(b, field);
        }
        if (stagedLink != null) {
            count++;
            field = beginField(b, -914580405);
            stagedLink.write(b);
            finishField(b, field);
        }

        // Both section headers are written last, because the counts are known only after every
        // field has been written.
        writeHeader(header, headerCount, headerOffset, ret);
        writeBodyHeader(b, count, offset, ret);
        return ret + 1;
    }
}
