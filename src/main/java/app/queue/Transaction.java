/*
 * Runs a change as a queued unit: a subclass supplies applyTransition, and activate or
 * registerTransaction hand the instance to the session's meta executor. There, advance starts the
 * TransactionRunner once with the addStages stages, and executeTransaction checks privileges,
 * applies the transition, commits into store and dispatches element events. Failures go through
 * wrapError and notifyCompletion, which set failure and post a TransactionFailureTask; onCompleted
 * sets completed and posts a TransactionSuccessTask that sets finished. The await methods wait on
 * this object's monitor for those states, and readFields and writeFields carry the serialized
 * state.
 */
package app.queue;

import app.access.AccessLevel;
import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.KeyPair;
import app.access.LoginName;
import app.access.Privilege;
import app.activity.Record;
import app.change.PairRelation;
import app.change.RelationConflict;
import app.codec2.Serializer;
import app.meta.impl.MetaManager;
import app.domain.DomainApplication;
import app.entity.Element;
import app.entity.SessionContext;
import app.entity.SessionView;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.event.Listener;
import app.event.NoOpListener;
import app.event.Stage;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.fault.FacadeException;
import app.lock.ArrayMessage;
import app.lock.EntryList;
import app.lock.ItemBatch;
import app.lock.SessionMessage;
import app.lock.request.SignatureTypeMessage;
import app.locks.TransactionContext;
import app.ops.DeleteOp;
import app.serial.reader.BaseMessage;
import app.transaction.Footprint;
import app.transaction.LockSet;
import app.transaction.TransactionRunner;
import app.transaction2.MarkUploadedTransaction;
import app.policy.ContentsSelector;
import app.policy.ExcludingSelector;
import app.action.Action;
import app.action.TimedAction;
import app.notify.NotificationListener;
import app.lock.rule.TargetFinder;
import upload.protocol.UploadItem;
import upload.protocol.UploadListMessage;
import torrent.cache.UploadCache;
import message2.ChangeSet;
import sync.VersionedElement;
import app.meta.api.MetaProvider;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeHandler;
import events2.EventSink;
import errors.ConnectionError;
import rpc.errors.ChainedIOException;
import errors.ElementAccessException;
import errors.ElementException;
import errors.EmptyRequestException;
import flags.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.SneakyThrows;
import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Transaction extends BaseMessage {
    private static final Logger log = LoggerFactory.getLogger(Transaction.class);
    /**
     * Set under this object's lock by onCompleted, and awaitCommitted waits for it; volatile so it
     * can also be read without the lock.
     */
    public volatile boolean completed = false;
    /**
     * Set only by TransactionSuccessTask, after the listener has run; awaitFinished waits for it.
     */
    boolean finished = false;
    /**
     * Created lazily by the record methods; it stays null when nothing was recorded, and
     * writeFields then omits it.
     */
    public EntryList changeSet;
    /**
     * Set from the committed lock set in executeTransaction or by readFields; while it is null,
     * retryOn accepts any element.
     */
    public app.transaction.Transaction store;
    /**
     * Non-null once the transaction has failed; assigned in notifyCompletion and rethrown by the
     * await methods and executeTransaction.
     */
    private FacadeBaseException failure = null;
    /**
     * Only the first cause passed to retryOn is kept; the next advance or executeWith surfaces it
     * instead of doing work.
     */
    private FacadeBaseException retryCause = null;
    public SessionContext session;
    public ElementKey rootId;
    public ElementKey key;
    /**
     * Lock set from executeTransaction or attachSession; applyCommit dispatches events for its
     * elements, so one of those must run first.
     */
    private app.locks.LockSet result;
    private Listener completionCallback;
    private VersionedKey storeKey;
    /**
     * Runner for the lock stages; nulled after a successful commit, and isSettled counts a null
     * runner as done.
     */
    private TransactionRunner executor;
    /**
     * Records where the transaction was constructed; wrapError and notifyCompletion attach it to
     * failures and describe prints it.
     */
    private Exception instantiationStack;
    /**
     * Created only when Flags.debugTrace is off; recordChanges and recordChangesFor read it under
     * the same condition.
     */
    private ExcludingSelector dependencyTracker;
    /**
     * Local count of the footprint captured in executeTransaction, serialized, and handed to
     * store.lockAndPrepare in attachSession.
     */
    private int txnLevel;

    /**
     * Leaves executor null, so a transaction built this way counts as settled; readFields and
     * attachSession supply the rest of the state.
     */
    public Transaction() {
        // zero-arg constructor for serialization
    }

    /**
     * The lock keys put commitKey at index 0, followed by locks; e.g. commitKey C with locks [A,
     * B] gives [C, A, B]. isRetryable is called here, so an override runs before the subclass's
     * own fields are initialized.
     */
    public Transaction(SessionView context, ElementKey parentId, ElementKey commitKey, ElementKey[] locks) {
        List<ElementKey> keys = new ArrayList<ElementKey>();
        keys.add(0,commitKey);
        keys.addAll(Arrays.asList(locks));

        this.session = (SessionContext) context;
        this.rootId=context.getRootKey();
        this.key = parentId;
        this.executor =  new TransactionRunner(session.getElementCache(), this, parentId,keys.toArray(new ElementKey[0]),isRetryable());
        instantiationStack= new Exception("Instantiation Stack");
    }

    /**
     * Like the constructor above, but lockWithoutChildren is passed to the runner as given, with
     * no leading commit key.
     */
    public Transaction(SessionView context, final ElementKey parentId, final ElementKey... lockWithoutChildren) {
        this.session = (SessionContext) context;
        this.rootId=context.getRootKey();
        this.key = parentId;
        this.executor =  new TransactionRunner(session.getElementCache(), this, parentId,lockWithoutChildren,isRetryable());
        instantiationStack= new Exception("Instantiation Stack");
    }

    /**
     * Session and parent key come from firstItems[0], whose user key becomes the transaction key;
     * an empty array throws ArrayIndexOutOfBoundsException.
     */
    public Transaction(Element... firstItems) {
        this(firstItems[0].getSession(), firstItems[0].getUser(), mergeKeys(firstItems));
    }

    public void setCompletionCallback(Listener callback) {
        this.completionCallback = callback;
    }

    /**
     * Hands the completion callback over to another transaction.
     */
    protected final void moveCallbackTo(Transaction other) {
        // The callback is cleared here, so this transaction's own completion then falls back to
        // the executor cache, or to no listener for a skipped failure.
        other.setCompletionCallback(completionCallback);
        completionCallback = null;
    }

    /**
     * Returns null when the session throws ElementException, so callers must accept a missing
     * name.
     */
    protected final LoginName getLoginName() {
        LoginName loginName = null;
        try {
            loginName = session.getLoginName();
        } catch (ElementException ignored) {
        }
        return loginName;
    }

    /**
     * Element keys come first in order, then extraKeys; e.g. two elements and one extra key give
     * [e0, e1, x].
     */
    private static ElementKey[] mergeKeys(Element[] firstItems, ElementKey... extraKeys ){
        final ElementKey[] commitKeys = new ElementKey[firstItems.length + extraKeys.length];
        for (int i = 0; i < firstItems.length; i++) {
            commitKeys[i] = firstItems[i].getElementKey();
        }
        System.arraycopy(extraKeys, 0, commitKeys, firstItems.length, extraKeys.length);
        return commitKeys;
    }

    /**
     * Access is checked, so signed encrypted folders that are not accessible are left out.
     */
    protected static ElementKey[] collectWriteKeys(final Element... itemsWithoutChildren) throws ElementException {
        return collectKeysFiltered(true,itemsWithoutChildren);
    }

    protected static ElementKey[] collectKeysWith(Element[] elements, ElementKey... extraKeys) throws ElementException {
        return collectKeysFiltered(true,elements,extraKeys);
    }

    /**
     * With access checks off, an ElementException is treated as unreachable: the assert fires when
     * assertions are enabled, otherwise null is returned.
     */
    protected static ElementKey[] collectKeysSilently(final Element... itemsWithoutChildren){
        try {
            return collectKeysFiltered(false,itemsWithoutChildren);
        } catch (ElementException e) {
            assert false;
            return null;
        }
    }

    /*
     * With checkAccess set, encrypted folders that are not accessible are skipped.
     */
    private static ElementKey[] collectKeysFiltered(final boolean checkAccess, final Element[] itemsWithoutChildren, ElementKey... extraKeys) throws ElementException {
        final List<ElementKey> keyList = new ArrayList<ElementKey>();
        for (Element element : itemsWithoutChildren) {
            // A key is kept unless checking is on and the element is an EncryptedFolder whose
            // storage has a signing key and which is not accessible from its own session context.
            if (!checkAccess || !(element instanceof EncryptedFolder) || !((EncryptedFolder)element).getStorageStrict().hasSigningKey() || ((EncryptedFolder)element).isAccessible(element.getSessionContext())) {
                keyList.add(element.getElementKey());
            }
        }
        // Result order is kept element keys, then extraKeys, then pending-node keys; e.g. folder
        // F, business-group file G and extra X give [F, G, X, pending of G].
        keyList.addAll(Arrays.asList(extraKeys));
        for (Element element : itemsWithoutChildren) {
            if (element instanceof FileNode && ((FileNode)element).isBusinessGroup()) {
                keyList.add(((FileNode)element).getPendingNode());
            }
        }

        return keyList.toArray(new ElementKey[keyList.size()]);
    }

    public final ElementKey getRootId() {
        return rootId;
    }

    public final ElementKey getKey() {
        return key;
    }

    public ElementKey[] getDependencyKeys() {
        return null;
    }

    /**
     * Read once, in the constructors, when the runner is built.
     */
    protected boolean isRetryable(){
        return true;
    }

    /**
     * The runner receives ContentsSelector first and then the ExcludingSelector, which is also
     * kept as dependencyTracker for the record methods.
     */
    protected void addStages(ArrayList<TargetFinder> stages) {
        stages.add(new ContentsSelector());
        if (!Flags.debugTrace) {
            dependencyTracker = new ExcludingSelector();
            stages.add(dependencyTracker);
        }
    }

    /**
     * Queues this transaction and waits until it is settled (see Stage.EXECUTE).
     */
    @SneakyThrows(InterruptedException.class)
    public final void execute() throws FacadeBaseException {
        // Lombok rethrows the InterruptedException from awaitSettled without declaring it.
        handleStage(Stage.EXECUTE);
    }

    /**
     * @return complete?
     */
    protected final boolean advance()  {
        // Once failed, report complete so no further stages are started.
        if (failure != null) {
            return true;
        }

        try {
            if (retryCause != null) {
                // A cause stored by retryOn turns the next advance into a failure.
                throw retryCause;
            }
            // The runner starts only once: stages are built and this transaction is registered as
            // an owner in the element cache before start.
            if (!executor.isStarted()) {
                final ArrayList<TargetFinder> stages = new ArrayList<TargetFinder>();
                addStages(stages);
                session.getElementCache().addOwner(this);
                try {
                    executor.start(stages);
                } catch (ElementAccessException e) {
                    throw wrapError(e);
                }
            }
            return executor.isComplete();
        } catch (RuntimeException e) {
            // Each caught error is recorded through fail, and the method then returns true so the
            // transaction counts as done.
            fail(e);
        } catch (AssertionError e) {
            fail(e);
        } catch (FacadeBaseException e) {
            fail(e);
        }
        return true;
    }

    /**
     * Acts only for the first cause, and only if store is still null or targets the element of id.
     * rethrowFailure normally throws, so its exception becomes the cause; an override that returns
     * instead leaves a plain AbortException as a retry marker.
     */
    public final void retryOn(FacadeBaseException e,KeyPair id){
        if (retryCause == null) {
            if (store==null || store.hasTarget(id.getElement())) {
                try {
                    rethrowFailure(e);
                    log.info("retrying "+getName());
                    retryCause = new AbortException("Retrying");
                } catch (FacadeBaseException retryError) {
                    retryCause = retryError;
                }
            }
        }
    }

    /**
     * The default wraps the earlier failure, so retryOn stores a failure rather than a retry.
     */
    protected void rethrowFailure(final FacadeBaseException e) throws FacadeBaseException {
		throw new
				FacadeBaseException("Transaction failed because of a previously failed transaction on the same items.", e);
    }

    final void executeTransaction() throws FacadeBaseException {
         // Order: capture the local count, check privileges on entries and parent entries,
         // prepare, apply the subclass transition, commit, convert to store, then dispatch events
         // and wake waiters.
         assert MetaExecutor.isExecutorThread();
        if (isFailed()) {
            throw failure;
        }

        TransactionContext lockSet = executor.getFootprint();
        try {
            txnLevel = lockSet.getLocalCount();

            // Entries and parent entries must each allow every privilege derived from the level
            // codes of their own keys.
            checkWriteAccess(toLevels(lockSet.getEntries()), lockSet.getEntries());
            checkWriteAccess(toLevels(lockSet.getParentEntries()), lockSet.getParentEntries());

            lockSet.useBaseFallback();

            lockSet.prepare();
            lockSet.addAll(new MetaProvider[0]);

            applyTransition(lockSet);

            if (getPreCommitHook()!=null) {
                lockSet.useBaseFallback();
                getPreCommitHook();
            }
            lockSet.commit();

            // store now describes the committed result, which executeWith and applyCommit use
            // later.
            store = lockSet.toMessage(getTypeId());

            this.result = lockSet;
            // Nulling executor is what makes isSettled true for a successful commit.
            executor = null;
            try {
                releaseLocks(lockSet.getEntries(),lockSet.getUpdated(), lockSet.getParentEntries(), lockSet.getKeys());
            } finally {
                // notifyAll runs even if dispatching events throws, so threads in awaitSettled are
                // woken.
                synchronized (this) {
                    notifyAll();
                }
            }
        } catch (FacadeBaseException e) {
             assert executor!= null ;
            // fail records the failure and notifies listeners; the stored failure is then rethrown
            // to the caller.
            fail(e);
            throw failure;
        } catch (ElementException e) {
             assert executor!= null ;
            fail(e);
            throw failure;
        } catch (RuntimeException e) {
             assert executor!= null ;
            fail(e);
            // Unexpected runtime errors are logged at error level, and the executor thread pauses
            // ten seconds before rethrowing; an interrupt during the pause restores the interrupt
            // flag.
            log.error("Transaction#execute @HIGHPRIO", e);
            try {
                Thread.sleep(10000);
            } catch ( InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
            throw failure;
        } catch (AssertionError e) {
             assert executor!= null ;
            fail(e);
            log.error("Transaction#execute @HIGHPRIO", e);
            try {
                Thread.sleep(10000);
            } catch ( InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
            throw failure;
        }
    }

    /**
     * Ignored once settled, so a committed or already failed transaction keeps its outcome.
     */
    public final void fail(Throwable e) {
        if (!isSettled()) {
            failWithKeys(e, null);
        }
    }

    /**
     * Wraps first, then releases cache ownership with the failed keys, then sets failure and posts
     * the failure task.
     */
    private void failWithKeys(Throwable e, Set<ElementKey> failedKeys) {
        FacadeBaseException f = wrapError(e);
        notifyFailure(f, failedKeys, null);
        notifyCompletion(f);
    }

    /**
     * Every target element's access level must allow all required privileges, and the first that
     * does not throws FacadeException. A null target passes; an ElementException while reading a
     * level is wrapped.
     */
    protected void checkWriteAccess(Privilege[] required, Element[] target) throws FacadeBaseException {
        try {
            if (target != null) {
                for (Element element : target) {
                    final AccessLevel privilege = element.getAccessLevel();
                    if (!privilege.allowsAll(required)) {
                        throw new FacadeException("No write access to " +
                                element + ", level " + privilege + ", req: " +
                                Arrays.toString(required));
                    }
                }
            }
        } catch (ElementException e) {
			throw new FacadeBaseException(e);
        }
    }

    /**
     * completed is set and waiters woken inside the lock, while the listener runs later on the
     * task executor, outside it; without an explicit callback the meta executor's cache gets the
     * event.
     */
    protected void onCompleted(MetaTransactionResponse result, NotificationListener fSender) {
        log.info("transaction " + getName() +
                " completed");

        Listener listener = null;
        synchronized (this) {
            this.completed = true;
            try {
                if (completionCallback == null) {
                    listener = session.getMetaExecutor().getCache();
                } else {
                    listener = completionCallback;

                }
            } finally {
                notifyAll();
            }
        }
        if (listener != null) {
            session.getTaskExecutor().execute(new TransactionSuccessTask(this, listener));
        }
    }

    final boolean isSettled() {
        // True after a successful commit or any failure; a transaction whose executor was never
        // set is settled from the start.
        return executor == null || isFailed();
    }

    public final boolean isFailed() {
        return failure != null;
    }

    public final synchronized void awaitSettled() throws FacadeBaseException, InterruptedException {
         // Must not run on the executor thread, since that thread is the one that settles the
         // transaction and wakes waiters.
         assert !MetaExecutor.isExecutorThread();
        while (!isSettled()) {
            wait();
        }
        if (isFailed()) {
            throw failure;
        }
    }

    @SneakyThrows
    public final synchronized void awaitCommitted() {
        // Failure is checked before each wait, so a failure ends the wait with that exception;
        // lombok lets it escape unchecked.
        while (!completed) {
            if (failure != null) {
                throw failure;
            }
            wait();
        }
    }

    public final synchronized void awaitFinished() throws FacadeBaseException, InterruptedException {
        // finished is set only after the success listener ran, so this waits longer than
        // awaitCommitted.
        while (!finished) {
            if (failure != null) {
                throw failure;
            }
            wait();
        }
    }

    /**
     * @param context The context for the relevant elements
     */
    protected final void attachSession(SessionContext context) throws FacadeBaseException {
        // For a transaction whose store already exists, such as a deserialized one: it locks again
        // through store.lockAndPrepare with the saved txnLevel, then dispatches the same events as
        // a local commit. ensureCallback keeps completion from falling back to the executor cache.
        // On failure, ownership is released and failure set before the exception is rethrown.
        session = context;
        try {
            session.getElementCache().addOwner(this);
            ensureCallback();
            result = store.lockAndPrepare(context.createContext(), this, context.getElementCache(), txnLevel);

            releaseLocks(result.getEntries(),result.getUpdated(), result.getParentEntries(), result.getKeys());
        } catch (FacadeBaseException e) {
            notifyFailure(e, null, null);
            notifyCompletion(e);
            throw e;
        }
    }

    private void notifyFailure(FacadeBaseException e, Set<ElementKey> failedKeys, VersionedElement[] lostVersions) {
        // Releases this transaction's ownership in the element cache; applyCommit also calls this
        // on success, with a null exception and the response entries.
        session.getElementCache().releaseOwner(
                session.getEventSink(),
                this, e,
                failedKeys, lostVersions);
    }

    /**
     * Maps each element key's type code to a Privilege and keeps the first of duplicates; e.g.
     * codes 1, 1, 2 give [fromCode(1), fromCode(2)]. A null array gives an empty result.
     */
    protected Privilege[] toLevels(final Element[] elements) {
        final List<Privilege> privileges = new ArrayList<Privilege>();
        if (elements != null) {
            for (Element element : elements) {
                final byte i = element.getElementKey().getTypeCode();
                Privilege level = Privilege.fromCode(i);
                if (!privileges.contains(level)) {
                    privileges.add(level);
                }
            }
        }
        return privileges.toArray(new Privilege[privileges.size()]);
    }

    /**
     * Reads only the first element's record; an empty array throws ArrayIndexOutOfBoundsException
     * and EmptyRequestException is rethrown unchecked.
     */
    protected Record readFirst(Element[] store) throws ConnectionError {
        try {
            MetaProvider meta = session.getMetaProvider();
            return store[0].readRecord(meta);
        } catch (EmptyRequestException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hooks default to null; of these, executeTransaction consults getPreCommitHook and
     * applyCommit uses getCompletionHook.
     */
    protected app.lock.BaseMessage getPreCommitHook() {
        return null;
    }

    protected ArrayMessage getPostCommitHook() {
        return null;
    }

    protected SessionMessage getAbortHook() {
        return null;
    }

    protected ChangeSet getCompletionHook() {
        return null;
    }

    public final void executeWith(final MessageVisitor connection, final TransactionHandler callback)
            throws ConnectionError, ChainedIOException {
        // A pending retry cause goes to the callback in place of a dispatch; otherwise a
        // FacadeBaseException is reported to the callback while connection errors propagate.
        if (retryCause == null) {
            try {
                assert failure == null;
                dispatch(connection, readFirst(store.getElements()), callback);
            } catch (FacadeBaseException e) {
                callback.onException(e);
            }
        } else {
            callback.onException(retryCause);
        }
    }

    protected void dispatch(MessageVisitor connection, Record mainRecord, final StatusNoticeHandler notificationHandler)
            throws ConnectionError, FacadeBaseException {
        // The Footprint wraps the committed store and StateMessage wraps this transaction; both go
        // to the connection with the main record and its owner.
        final Footprint request = new Footprint(store);
        StateMessage agent = new StateMessage(this);
        connection.visitStatusNotice(notificationHandler, request, agent, mainRecord, mainRecord.owner);
    }

    public final void recordChanges(BaseEntry item, LockSet lockSet) {
        // With debug tracing on there is no tracker, so nothing is recorded.
        if (!Flags.debugTrace) {
            Collection<ElementKey> modifiedKeys = dependencyTracker.removeExcluded(rootId);
            recordChangeSet(item, modifiedKeys, lockSet);
        }
    }

    public final void recordChangeSet(BaseEntry item, Collection<ElementKey> modifiedKeys, LockSet lockSet) {
        // Empty key sets and transient items add no entry.
        if ( !modifiedKeys.isEmpty() && !item.isTransient()){
            if (changeSet == null) {
                changeSet = new EntryList();
            }
            // Each call appends one TimedAction, so several recorded items give several entries.
            changeSet.addEntry(new TimedAction(getTypeId(), rootId, item.getUser(), modifiedKeys, item.getHiddenKeys(lockSet)));
        }
    }

    public final void recordChangesFor(EncryptedFolder v, ElementMetadata m, LockSet lockSet) {
        if (!Flags.debugTrace) {
            HashSet<ElementKey> modifiedKeys = dependencyTracker.removeExcluded(rootId);
            recordChangesWith(v,m,modifiedKeys, lockSet);
        }
    }

    public final void recordChangesWith(EncryptedFolder v, ElementMetadata m, HashSet<ElementKey> modifiedKeys, LockSet lockSet) {
        if (!modifiedKeys.isEmpty()){
            if (changeSet == null) {
                changeSet = new EntryList();
            }

            ElementKey[] hiddenKeys = v.getHiddenKeys(lockSet);
            // The metadata's secondary key is appended to the folder's hidden keys; e.g. [H1, H2]
            // with secondary key S becomes [H1, H2, S].
            ElementKey[] updatedHiddenIds = ArrayUtils.appendElement(hiddenKeys, m.getSecondaryKey(), new ElementKey[hiddenKeys.length + 1]);
            changeSet.addEntry(new TimedAction(getTypeId(), rootId, v.getUser(), modifiedKeys, updatedHiddenIds));
        }
    }

    protected final EntryList getChangeSet() {
        return changeSet;
    }

    protected ItemBatch getLockHook() {
        return null;
    }

    public static boolean isDebug() {
        return Flags.debugTrace;
    }

    @Deprecated
    protected final Action getChanges() {
        // Returns only the first entry, or null when nothing was recorded.
        return changeSet == null ? null : changeSet.firstEntry();
    }

    protected synchronized void onError(Throwable e) {
         assert !completed;
        // Requires a non-null store; every id it holds is reported as failed.
        failWithKeys(e, store.getAllIds());
    }

    private FacadeBaseException wrapError(Throwable e) {
        FacadeBaseException wrapped;

        // RelationConflict reports its relation and becomes an abort; SignatureTypeMessage becomes
        // FacadeException; AbortException is tested before the broader FacadeBaseException branch
        // so it is kept as is; other facade failures become aborts only when shouldWrapFailure is
        // true; anything else gets a generic wrapper.
        if (e instanceof RelationConflict) {
            RelationConflict errorId = (RelationConflict) e;
            PairRelation dbError = errorId.getRelation();
            sendErrors(new PairRelation[]{dbError});
            wrapped = new AbortException(e);
        } else if (e instanceof SignatureTypeMessage) {
            wrapped = new FacadeException(e);
        } else if (e instanceof AbortException) {
            wrapped = (AbortException) e;
        } else if (e instanceof FacadeBaseException) {
            if (shouldWrapFailure()) {
                wrapped = new AbortException(e);
            } else {
                wrapped = (FacadeBaseException) e;
            }
        } else {
            wrapped = new FacadeBaseException(e);
        }
        wrapped.attachCause(instantiationStack);
        return wrapped;
    }

    private void notifyCompletion(final FacadeBaseException error) {
        Listener listener = null;
        synchronized (this) {
            failure = error;
            failure.attachCause(instantiationStack);
            try {
                // Aborts, or every failure when shouldWrapFailure is true, are logged as skipped
                // and reach only an explicit callback; other failures fall back to the executor
                // cache when no callback is set.
                if (error instanceof AbortException || shouldWrapFailure()) {
                    log.info("transaction " + getName() +
                            " skipped");
                    listener = completionCallback;  // may be null!
                } else {
                    log.warn("transaction " + getName() +
                            " failed", error);
                    if (completionCallback == null) {
                        listener = session.getMetaExecutor().getCache();
                    } else {
                        listener = completionCallback;
                    }
                }
            } finally {
                notifyAll();
            }
        }
        if (listener != null) {
            session.getTaskExecutor().execute(new TransactionFailureTask(this, listener, error));
        }
    }

    /**
     * When true, wrapError turns facade failures into aborts and notifyCompletion treats every
     * failure as skipped.
     */
    protected boolean shouldWrapFailure() {
        return false;
    }

    public final void ensureCallback() {
        if (completionCallback == null) {
            completionCallback = new NoOpListener();
        }
    }

    public void applyCommit(MetaManager commitMeta, MetaTransactionResponse ourMeta, NotificationListener fSender) {
        // Order: remap store to the committed metadata, release cache ownership with the response
        // entries, report relations and uploads, mark completed, dispatch events from result,
        // queue sync, then handle the completion hook.
        store.remap(commitMeta, ourMeta);
        notifyFailure(null, null, ourMeta.entries);

        if (ourMeta.header != null) {
            sendErrors(ourMeta.header.getItems());
            final UploadListMessage uploads = ourMeta.header.getMetadata();
            if (uploads != null) {
                DomainApplication.getCache().getDispatcher().uploadFromResult("commit", uploads, true);

                // Each pending upload gets its own MarkUploadedTransaction, queued without
                // waiting.
                for (final UploadItem item : uploads.getPendingUploads()) {
                    new MarkUploadedTransaction(session, item.token, item.address).activate();
                }
            }
        }

        onCompleted(ourMeta, fSender);

        releaseLocks(result.getEntries(), result.getUpdated(), result.getParentEntries(), result.getKeys());


        // Both the response's sync key and this transaction's key are enqueued.
        if (ourMeta.details != null && ourMeta.details.needsSync()) {
            session.getSyncQueue().enqueue(ourMeta.details.getSyncKey());
            session.getSyncQueue().enqueue(key);
        }

        ChangeSet extras = getCompletionHook();
        if (extras != null) {
            UploadCache cache = DomainApplication.getCache().getUploadCache();
            // Blob entries are queued for upload; typed entries then go to ResultListener, which
            // records uncached registration headers.
            for (DeleteOp op : extras.getBlobEntries()) {
                cache.queueUpload(op.getHeader());
            }
            extras.forEachTyped(new ResultListener(this, cache));
        }
    }

    private void sendErrors(PairRelation[] errors) {
        // Null or empty arrays are skipped; otherwise one ErrorReportTask is scheduled through the
        // task executor.
        if (errors != null && errors.length > 0) {
            session.getTaskExecutor().schedule(0L, 2000, new ErrorReportTask(this, errors));
        }
    }

    private void releaseLocks(Element[] entries, Element[] updated, Element[] parentEntries, ElementKey[] keys) {
        EventSink bus = session.getEventSink();
        // Without an event sink nothing is dispatched.
        if (bus == null) return;

        unlockAll(entries, updated, bus);
        if (parentEntries != null) {
            for (Element msg : parentEntries) {
                if (msg != null) {
                    // Each non-null parent entry gets a CRYPTO_CLEAN event; parentEntries and keys
                    // may be null.
                    bus.dispatchAsync(new events2.ElementEvent(msg, null, ElementEvent.CRYPTO_CLEAN));
                }
            }
        }
        if (keys != null) {
            for (ElementKey tid : keys) {
                // Each key is paired with this transaction's key and published as DELETED.
                bus.publishById(new KeyPair(key,  tid), ElementEvent.DELETED);
            }
        }
    }

    public final SessionContext getSession() {
        return session;
    }

    protected void unlockAll(Element[] entries, Element[] updated, EventSink bus) {
        // entries and updated must be non-null arrays; null slots inside them are skipped.
        for (Element entry : entries) {
            if (entry != null) {
                bus.dispatchAsync(entry.createEvent());
            }
        }
        for (Element msg : updated) {
            if (msg != null) {
                bus.dispatchAsync(msg.createEvent());
            }
        }
    }

    protected final app.transaction.Transaction getStore() {
        return store;
    }

    /**
     * Queues through the executor's submit, which waits while the backlog is full, while activate
     * only queues and returns.
     */
    public final void registerTransaction() {
        session.getMetaExecutor().submit(this);
    }

    public final Transaction activate() {
        session.getMetaExecutor().enqueue(this);
        return this;
    }

    public final void handleStage(Stage stage) throws FacadeBaseException, InterruptedException {
        // GO variants only queue, EXECUTE variants also wait until settled, and COMMIT variants
        // wait until committed; BLOCKING_ variants queue through submit. Other stages do nothing.
        switch (stage) {
            case GO:
                activate();
                break;
            case BLOCKING_GO:
                registerTransaction();
                break;
            case EXECUTE:
                activate();
                awaitSettled();
                break;
            case BLOCKING_EXECUTE:
                registerTransaction();
                awaitSettled();
                break;
            case COMMIT:
                activate();
                awaitCommitted();
                break;
            case BLOCKING_COMMIT:
                registerTransaction();
                awaitCommitted();
                break;
            default:
                break;
        }
    }

    public final void setStoreKey(VersionedKey t) {
        this.storeKey = t;
    }

    public final VersionedKey getStoreKey() {
        return storeKey;
    }

    /**
     * Override in subclasses.
     *
     * @return Name of this transaction for pretty logging.
     */
    public String getName() {
        return buildName();
    }

    private String buildName() {
        // getTypeId() is cast to int. For example, a type id of 42 gives "Transaction.42".
        return "Transaction." + (int) getTypeId();
    }

    @Override
    public final boolean equals(Object other) {
        // Identity equality: two distinct transaction objects are never equal, even with the same
        // fields.
        return this == other;
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    public final String describe() {
        // The stack part prints null for an instance built by the zero-arg constructor.
        return this.toString() + " on " + store + ", instantiator: " +
                (instantiationStack == null ? null : ArrayUtils.join(instantiationStack.getStackTrace()));
    }

    @Override
    public String toString() {
        // E.g. type id 42 with getName returning "Move" gives "Transaction.42 - Move".
        String className = buildName();
        // Adds the getName() name when an override makes it differ from the default.
        return !className.equals(getName()) ? (className + " - " + getName()) : className;
    }

    /**
     * Runs inside executeTransaction after prepare and before commit; an exception here fails the
     * whole transaction.
     */
    protected abstract void applyTransition(final LockSet lockSet) throws ElementException, FacadeBaseException;

    /**
     * Reads a field-count byte, then for each field a size, an int tag and the payload. Tags must
     * match those written by writeFields. Unknown tags go to addExtraField.
     */
    @Override
    public int readFields(ByteBuffer d) {
        // Fields are matched by tag, so their order in the buffer does not matter; after each one,
        // readExtraField gets its start position, size and tag.
        int bSize = super.readFields(d);
        byte side = 0;
        // The first byte is the field count; side counts fields read.
        for (byte b = d.get(); side < b; side++) {
            int size = Serializer.readFieldSize(d);
            int data = d.getInt();
            int pos = d.position();

            switch (data) {
                case -2110569986: {
                    txnLevel = Serializer.readVarInt(d);
                    break;
                }
                case -2099256414: {
                    key = ElementKey.read(d);
                    break;
                }
                case -1161803523: {
                    changeSet = (EntryList) BaseMessage.deserialize(d);
                    break;
                }
                case -636732673: {
                    store = app.transaction.Transaction.readFrom(d);
                    break;
                }
                case 887005661: {
                    rootId =  ElementKey.read(d);
                    break;
                }
                default: {
                    addExtraField(d, size, data, bSize);
                    break;
                }

            }
            readExtraField(d, pos, size, data);
        }
        // Mirrors writeFields, which also returns the parent count plus one.
        return bSize+1;
    }

    @Override
    public int writeFields(ByteBuffer buff) {
        // Each present field writes a header with its tag, then its payload, then has its length
        // patched; i counts the fields written, and writeFieldGroup stores that count at start.
        int i = 0,iSize = super.writeFields(buff), start = writeLengthPlaceholder(buff);
        int pos;

        if (changeSet != null) {
            byte b = (byte) (i + 1);
            pos = writeHeaderPlaceholder(buff, -1161803523);
            changeSet.toBytes(buff);
            i = b;
            patchLength(buff, pos);
        }
        if (rootId != null) {
            byte b = (byte) (i + 1);
            pos = writeHeaderPlaceholder(buff, 887005661);
            rootId.write(buff);
            i = b;
            patchLength(buff, pos);
        }
        if (store != null) {
            byte b = (byte) (i + 1);
            pos = writeHeaderPlaceholder(buff, -636732673);
            store.writeTo(buff);
            i = b;
            patchLength(buff, pos);
        }
        // txnLevel is written unconditionally, so the count is at least one; e.g. with only rootId
        // and key set it is 3.
        byte b = (byte) (i + 1);
        pos = writeHeaderPlaceholder(buff, -2110569986);
        Serializer.writeVarInt(txnLevel, buff);
        i = b;
        patchLength(buff, pos);

        if (key != null) {
            b = (byte) (i + 1);
            pos = writeHeaderPlaceholder(buff, -2099256414);
            key.write(buff);
            i = b;
            patchLength(buff, pos);
        }

        writeFieldGroup(buff, (byte) i, start, iSize);
        return iSize + 1;
    }
}
