/*
 * Tracks one transaction's working set over an ElementCache. Held elements are new versions of the
 * given cache entries, local ones first and then the parent lock's target groups. Other elements
 * are read through getMeta and checked against expected lock records. Each element that getMeta
 * reads from the cache or a fallback is snapshotted as bytes, and commit re-encodes them so that
 * an in-place change raises ModifiedElementsException. commit prepares writes for added elements,
 * updates for held entries and failures for locked keys, then applies them all to the session or
 * clears them if any step throws.
 */
package app.locks;

import app.access.ElementKey;
import app.access.KeyPair;
import errors.ElementConflictException;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNotInCacheException;
import errors.ItemArrayMessage;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.fault.ModifiedElementsException;
import app.lock.rule.RemapLock;
import app.lock.rule.TargetLock;
import app.meta.api.MetaProvider;
import app.state.BaseFetcher;
import app.transaction.Transaction;
import protocol.BaseRuntimeException;
import store.cache.CacheEntry;
import store.cache.ElementCache;
import sys.ArrayUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A TransactionContext represents the locks and state of a transaction.
 */
public class TransactionContext extends BaseFetcher implements LockSet, app.transaction.LockSet {

    /**
     * remoteEntries is the given entries followed by each parent target group not already among
     * them, trimmed afterwards. For example, 3 entries and 2 groups, one already present, give a
     * 5-slot array filled to p = 4 and copied into 4 slots. The dependencies map is edited in
     * place and kept. A non-null filterKeys becomes lockedKeys itself, so mirror groups are added
     * into the caller's map.
     */
    public TransactionContext(ElementCache s, app.queue.Transaction session, CacheEntry[] entries, HashMap<ElementKey, LockRecord> dependencies, TargetLock parentListener, RemapLock upstreamListener, HashMap<ElementKey, CacheEntry> filterKeys){
        lockHandle = s;
        this.session = session;
        localCount = entries.length;
        if (parentListener != null){
            remoteEntries = new CacheEntry[entries.length + parentListener.getTargetGroups().length];
            System.arraycopy(entries, 0, remoteEntries, 0, entries.length);
            int p = entries.length;
            for (CacheEntry remoteEntry : parentListener.getTargetGroups()){
                if (!ArrayUtils.containsElement(entries, remoteEntry))
                    remoteEntries[p ++] = remoteEntry;
            }
            if (p < remoteEntries.length)
                remoteEntries = ArrayUtils.copyInto(remoteEntries, new CacheEntry[p]);
        }
        else {
            remoteEntries = entries;
        }
        lockedKeys = filterKeys;
        sharedCache = parentListener;
        mirror = upstreamListener;

        if (mirror != null){
            if (lockedKeys == null)
                lockedKeys = new HashMap<ElementKey, CacheEntry>();
            for (CacheEntry e : mirror.getTargetGroups())
                lockedKeys.put(e.getKey().getElement(), e);
        }

        // objects lines up index by index with remoteEntries and holds a new version of each
        // entry's result; a checked ElementException here is wrapped in BaseRuntimeException.
        objects = new Element[remoteEntries.length];
        int n = 0;

        try {
            for (; n < remoteEntries.length; n ++)
                objects[n] = (Element) remoteEntries[n].getResult().newVersion();
        } catch (ElementException e){
            throw new BaseRuntimeException(e);
        }

        // Held elements need no lock-record check, so their keys leave the map. What remains
        // becomes pendingLocks, the records getMeta compares cache reads against.
        for (Element entry : objects){
            dependencies.remove(entry.getElementKey());
        }
        // When filterKeys is non-null it is the same map as lockedKeys, so mirror keys added above
        // are removed from dependencies as well.
        if (filterKeys != null)
            for (ElementKey i : filterKeys.keySet())
                dependencies.remove(i);
        this.pendingLocks = dependencies;
        this.addedObjects = new ArrayList<Element>();
        // With no fallbacks, a failed lookup in getMeta rethrows the original error until addAll
        // or useBaseFallback is called.
        this.fallbacks = new MetaProvider[0];
        this.savedBytes = new HashMap<KeyPair, byte[]>();
        this.savedObjects = new HashMap<KeyPair, Element>();
        this.savedTraces = new HashMap<KeyPair, List<Throwable>>();
    }

    @Override
    public final void addAll(MetaProvider... providers){
        // Replaces rather than extends the fallback list; getMeta tries the providers in this
        // order.
        fallbacks = providers;
    }

    public final void useBaseFallback(){
        // The base cache becomes the only fallback, and fallback reads skip the lock-record check.
        fallbacks = new MetaProvider[]{ lockHandle };
    }

    @Override
    public final Element getMeta(KeyPair id) {

        try {
            try {
                // Held and added elements return without remember, so they never take part in the
                // modification check in commit.
                for (Element obj : objects) {
                    if (obj.hasKeyId().equals(id))
                        return obj;
                }

                for (Element obj : addedObjects){
                    if (obj.hasKeyId().equals(id))
                        return obj;
                }

                // A key locked here, or failed in the parent or mirror lock, counts as deleted.
                // That exception is rethrown below without trying fallbacks.
                if ((lockedKeys != null && lockedKeys.containsKey(id.getElement())) ||
                        (sharedCache != null && sharedCache.isFailed(id.getElement())) ||
                        (mirror != null && mirror.isFailed(id.getElement())))
                    throw new ElementDeletedException(id);

                LockRecord lockMessage = pendingLocks.get(id.getElement());

                // Only keys with an expected lock record are read from the cache here; any other
                // key fails and is then offered to the fallbacks.
                if (lockMessage == null) {
                    throw new ElementNotInCacheException(id);
                }

                Element obj = lockHandle.getMeta(id);

                // The cached element's lock record must equal the expected one in key, owner and
                // mode, otherwise the read is a conflict.
                if (!obj.getLockRecord().equals(lockMessage))
                    throw new ElementConflictException(id, new ItemArrayMessage(id.getElement(), obj.getType(), obj.getNonce()));

                return remember(obj);
            } catch (ElementDeletedException e) {
                throw e;
            } catch (ElementException e) {
                // Fallbacks run in order, and the first success is remembered and returned. A
                // non-ElementException from a fallback escapes at once, and with no fallbacks the
                // original error is thrown.
                ElementException thrown = e;
                for (MetaProvider l : fallbacks) {
                    try {
                        Element obj = l.getMeta(id);
                        return remember(obj);
                    } catch (Exception ne) {
                        if (!(ne instanceof ElementException))
                            throw ne;
                        // the last fallback failure is the one reported
                        thrown = (ElementException) ne;
                    }
                }
                throw thrown;
            }
        } catch (Throwable t) {
            // Any checked exception, ElementException included, leaves getMeta unwrapped although
            // the method declares none.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable reaches the caller unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    private static byte[] encode(Element e){
        // The encoding must fit in this 1,000,000-byte buffer; flip then limits the copy to the
        // bytes toBytes wrote.
        ByteBuffer b = ByteBuffer.allocate(1000000);
        e.toBytes(b);
        ((Buffer) b).flip();
        byte[] r = new byte[b.remaining()];
        b.get(r);
        return r;
    }

    private Element remember(Element e){
        // Only the first read of a key is snapshotted, so later reads cannot reset the baseline
        // that commit compares against.
        if (!savedObjects.containsKey(e.hasKeyId())){
            savedBytes.put(e.hasKeyId(), encode(e));
            savedObjects.put(e.hasKeyId(), e);
            List<Throwable> ah = savedTraces.get(e.hasKeyId());
            if (ah == null){
                ah = new ArrayList<Throwable>();
                savedTraces.put(e.hasKeyId(), ah);
            }
            // This Throwable captures the stack of the read that took the snapshot, and it is
            // reported if the element later changes.
            ah.add(new Throwable());
        }
        return e;
    }

    public final void prepare() throws ElementException {
        // Each step runs only when its lock was given to the constructor; the parent lock's
        // targets run over the held elements with localCount.
        if (sharedCache != null)
            TargetLock.executeAll(objects, localCount, this);
        if (mirror != null)
            mirror.replaceTargets(this);
    }

    @Override
    public final void addElement(Element obj) {
        assert obj != null;
        addedObjects.add(obj);
    }

    /**
     * A held or already added element is returned as is. Any other is copied from the cache and
     * the copy added, so that commit writes it; the cached element itself stays unchanged.
     */
    @Override
    public final Element addElement(KeyPair id) {
        for (Element obj : objects) {
            if (obj.hasKeyId().equals(id))
                return obj;
        }
        for (Element obj : addedObjects) {
            if (obj.hasKeyId().equals(id))
                return obj;
        }
        Element copy = (Element) lockHandle.getMeta(id).copy();
        addElement(copy);
        return copy;
    }

    /**
     * Write local copies of the elements and apply them to the session.
     * If anything fails, all pending changes are cleared.
     * @throws FacadeBaseException
     */
    public final void commit() throws FacadeBaseException {
        try {
            // Each added element gets a cache entry for the session, holding the element as a
            // pending write.
            entries = new CacheEntry[addedObjects.size()];
            for (int n = 0; n < addedObjects.size(); n ++){
                Element obj = addedObjects.get(n);
                KeyPair id = obj.hasKeyId();
                CacheEntry e = lockHandle.getOrCreateEntry(session, id);
                e.prepareWrite(obj);
                entries[n] = e;
            }

            // objects and remoteEntries have equal length, so results gets one LockEntry per held
            // entry; getMeta checks held elements first.
            results = new LockEntry[objects.length];
            for (int n = 0; n < remoteEntries.length; n ++){
                CacheEntry e = remoteEntries[n];
                results[n] = e.prepareUpdate(getMeta(e.getKey()));
            }

            // Locked keys get a pending failure, which applyAll commits along with the writes.
            if (lockedKeys != null) {
                for (CacheEntry entry : lockedKeys.values()) {
                    entry.markPendingFailure();
                }
            }

            // Each snapshotted element is re-encoded. One whose bytes differ from its first
            // snapshot was changed in place after being read, and it is reported with its recorded
            // stack.
            Map<Element, List<Throwable>> modifiedBuffers = new HashMap<Element, List<Throwable>>();

            for (Element e : savedObjects.values()){
                byte[] b = encode(e);
                if (!Arrays.equals(b, savedBytes.get(e.hasKeyId()))){
                    modifiedBuffers.put(e, savedTraces.get(e.hasKeyId()));
                }
            }
            
            if (modifiedBuffers.size() > 0)
                throw new ModifiedElementsException(modifiedBuffers);

            // Reached only when every step above succeeded; any exception, the modification check
            // included, goes to rollback and is wrapped in FacadeBaseException.
            applyAll(session);
        } catch (Exception e){
            rollback();
            throw new FacadeBaseException(e);
        }
    }

    private void applyAll(app.queue.Transaction session){
        // Commits the same three groups that commit prepared: added elements, held entries, then
        // locked keys.
        for (CacheEntry e : this.entries){
            e.commitPending(session);
        }

        for (CacheEntry e : this.remoteEntries){
            e.commitPending(session);
        }

        if (lockedKeys != null){
            for (CacheEntry e : lockedKeys.values()){
                e.commitPending(session);
            }
        }
    }

    private void rollback(){
        // commit fills entries in order, so a failure part-way leaves the later slots empty
        for (CacheEntry e : this.entries){
            if (e != null)
                e.clearPending();
        }

        for (CacheEntry e : this.remoteEntries){
            e.clearPending();
        }

        if (lockedKeys != null){
            for (CacheEntry e : lockedKeys.values()){
                e.clearPending();
            }
        }
    }

    public final Transaction toMessage(short sessionType){
        // Unlike getKeys, a missing lockedKeys map gives an empty array here, not null.
        ElementKey[] a = lockedKeys == null ? new ElementKey[0] : lockedKeys.keySet().toArray(new ElementKey[lockedKeys.size()]);

        // results is assigned only by commit, so the lock entries sent here come from the latest
        // commit.
        return new Transaction(sessionType, session.getKey(), addedObjects, objects, results, a, pendingLocks.values());
    }

    public final int getLocalCount(){
        return localCount;
    }

    @Override
    public final Element[] getEntries() {
        Element[] obj;

        // With no parent entries the internal array itself is returned, so changes to it reach
        // this context; otherwise the first localCount elements are copied.
        if (objects.length == localCount){
            obj = objects;
        }
        else {
            obj = new Element[localCount];
            System.arraycopy(objects, 0, obj, 0, localCount);
        }

        return obj;
    }

    @Override
    public final Element[] getParentEntries() {
        // Parent entries are the held elements after the first localCount; the array is empty when
        // the parent lock added none.
        Element[] obj = new Element[objects.length - localCount];
        System.arraycopy(objects, localCount, obj, 0, obj.length);

        return obj;
    }

    @Override
    public final Element[] getUpdated() {
        return addedObjects.toArray(new Element[addedObjects.size()]);
    }

    @Override
    public final ElementKey[] getKeys() {
        return lockedKeys == null ? null : lockedKeys.keySet().toArray(new ElementKey[lockedKeys.size()]);
    }

    private CacheEntry[] entries;

    private LockEntry[] results;

    private ElementCache lockHandle;
    
    private app.queue.Transaction session;
    
    /**
     * Number of leading slots in remoteEntries and objects that came from the constructor's own
     * entries.
     */
    private final int localCount;
    
    private CacheEntry[] remoteEntries;
    
    /**
     * Keys locked by this transaction, mapped to their cache entries. They read as deleted in
     * getMeta and receive pending failures on commit.
     */
    private HashMap<ElementKey, CacheEntry> lockedKeys;
    
    private TargetLock sharedCache;
    
    private RemapLock mirror;
    
    private final Element[] objects;
    
    /**
     * Expected lock records for keys read through the cache but not held here.
     */
    private HashMap<ElementKey, LockRecord> pendingLocks;
    
    private ArrayList<Element> addedObjects;
    
    private MetaProvider[] fallbacks;
    
    /**
     * First encoding of each remembered element, keyed like savedObjects and savedTraces.
     */
    private Map<KeyPair, byte[]> savedBytes;
    
    private Map<KeyPair, Element> savedObjects;
    
    private Map<KeyPair, List<Throwable>> savedTraces;
}
