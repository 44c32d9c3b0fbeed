/*
 * Runs one dedicated thread that drives the metadata event loop. Each pass handles a single queued
 * request result or, failing that, a single queued job. Only when neither exists does it try, in
 * this order, to finish the commit in flight, start committing the next stored transaction, and
 * advance incoming transactions, and otherwise it waits. Other threads feed the loop through
 * submit, enqueue, onRequestSent, scheduleCallback and runLater, and each of these ends in wakeUp.
 * processIncoming executes transactions locally and puts them in the UploadQueue,
 * startNextTransaction sends them out through a TransactionHandler, and commitPending applies the
 * handler's outcome.
 */
package app.queue;

import app.access.ElementKey;
import app.codec2.ListenerSet;
import events2.EventManager;
import app.entity.SessionContext;
import app.event.Listener;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.lock.request.Signature2;
import app.meta.impl.MetaListener;
import app.meta.impl.MetaManager;
import app.meta.impl.MetaRequest;
import app.notify.NoOpListener;
import app.notify.NotificationListener;
import app.policy.SavedRequest;
import app.solrira.FileException;
import app.resources.Messages;
import app2.AppLifecycle;
import com.lanladex.domain.meta.storage.transaction.ITransactionStatusListener;
import flags.Flags;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import lombok.SneakyThrows;
import net.jalriro.address.DefaultProxyEndpointSource;
import protocol.messages.MessageSender;
import protocol.messages.MessageVisitor;
import errors.ElementException;
import rpc.errors.ChainedIOException;
import store.cache.ElementCache;
import store.cache.IdGenerator;
import sys.Time;
import torrent.cache.CacheStatusQuery;

/**
 * Thread which hosts the event processing loop: queued request results and
 * jobs, commits of stored transactions and the execution of incoming
 * transactions.
 */
public class MetaExecutor extends Thread implements MetaListener {

    static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(MetaExecutor.class);

    /**
     * The most pending transactions submit tolerates before it blocks: 10 with debug tracing,
     * otherwise 100.
     */
    private static final int pollLimit = Flags.debugTrace ? 10 : 100;
    /**
     * Upper bound on one idle wait: 300000 ms in slow mode, otherwise 1000 ms. It is read anew at
     * every wait.
     */
    public static long timeoutMillis = Flags.slowMode ? 300000 : 1000;

    private final ElementCache elementCache;
    private final IdGenerator idGenerator;

    private Listener cache;

    private final EventManager listener;
    private final MessageVisitor executorCore;

    private final ListenerSet<ITransactionStatusListener> listeners;
    private final WorkQueues queue;

    final MetaManager manager;

    /**
     * Shared with submitting threads, so every change happens under synchronized(incoming).
     * current is volatile because enqueue and toString read it from other threads.
     */
    private final LinkedList<Transaction> incoming;
    private volatile Transaction current;

    /**
     * Null means no acquisitions are outstanding. startNextTransaction starts nothing while it is
     * non-null, and processIncoming resets it to null once the list is empty.
     */
    LinkedList<PendingAcquire> pendingCommits;

    /**
     * Non-null while a stored transaction is in flight. Only one is sent at a time, because
     * startNextTransaction requires this field to be null.
     */
    private TransactionHandler commitHandler;

    /**
     * Counts the commits after which work was still pending. It returns to 0 on a commit that
     * leaves nothing pending, and toString reports it.
     */
    private int failureCount;

    /**
     * Earliest time in ms at which startNextTransaction may start the next stored transaction. A
     * failed commit moves it 60 s ahead, and it also shortens idle waits.
     */
    private long retryAfter;

    /**
     * Set to true at the start of each pass and cleared by wakeUp, so a wake-up that arrives
     * during a pass stops that pass from waiting.
     */
    private boolean idle;

    private NotificationListener approvals;

    UploadQueue store;

    public MetaExecutor(IdGenerator store, MetaManager dispatch,
                        ElementCache cache, EventManager listener, File tmpFile,
                        CacheStatusQuery addr) throws InterruptedException,
            FileException {
        // Pending transactions are persisted in a PersistentTaskQueue backed by tmpFile under the
        // name "PendingTransactions".
        this(store, dispatch, cache, listener, new PersistentTaskQueue(tmpFile,
                "PendingTransactions", addr));
    }

    private MetaExecutor(IdGenerator store, MetaManager dispatch,
                         ElementCache cache, EventManager signal, UploadQueue aq) {
        super("MetaExecutor");
        this.listener = signal;
        this.elementCache = cache;
        this.manager = dispatch;
        this.idGenerator = store;

        commitHandler = null;
        failureCount = 0;
        this.cache = new app.event.NoOpListener();

        executorCore = new MessageSender(
                new DefaultProxyEndpointSource(AppLifecycle
                        .getGlobalSettings()));
        listeners = new ListenerSet<>();
        queue = new WorkQueues();
        incoming = new LinkedList<>();

        // Set to the current time, so the first stored transaction may start as soon as the clock
        // passes it.
        retryAfter = sys.Time.millis();
        this.store = aq;

        approvals = new NoOpListener();
        // The thread starts inside the constructor, so every field the loop reads must be assigned
        // before start().
        dispatch.setListener(this);
        start();
    }

    public final IdGenerator getStore() {
        return idGenerator;
    }

    @Override
    public void run() {
        try {
            while (true) {
                boolean pending;
                idle = true;

                WorkQueues jobs = queue;
                MetaManager context = manager;
                {
                    // Request results take precedence over jobs. Only one item is handled per pass
                    // before the loop checks again.
                    final MetaRequest result = jobs.pendingResults.poll();
                    if (result != null) {
                        result.elementUpdated(context);
                        pending = true;
                    } else {
                        final Runnable job = jobs.runnables.poll();
                        if (job != null) {
                            job.run();
                            pending = true;
                        } else {
                            pending = false;
                        }
                    }
                }
                if (!pending) {
                    // The order matters: a commit must finish before another can begin, because
                    // startNextTransaction requires commitHandler to be null.
                    if (commitPending()) {
                        drainListeners();
                        continue;
                    } else if (startNextTransaction()) {
                        drainListeners();
                        continue;
                    } else if (processIncoming()) {
                        drainListeners();
                        continue;
                    }

                    // no new results, so wait and then re-run the state machine.
                    synchronized (this) {
                        // If wakeUp ran after idle was set at the start of the pass, the wait is
                        // skipped and the loop runs again at once.
                        if (idle) {
                            // fallback timeout
                            long needsProcessing = sys.Time.millis();
                            // The wait lasts until 50 ms after retryAfter, clamped to
                            // timeoutMillis. With retryAfter 300 ms ahead it waits 350 ms. With it
                            // 60 s ahead, 60050 exceeds 1000, so it waits 1000 ms. If retryAfter
                            // passed more than 50 ms ago, the value is 0 or less and it also waits
                            // 1000 ms.
                            long timeLeft = retryAfter - needsProcessing + 50;
                            if (timeLeft > MetaExecutor.timeoutMillis || timeLeft <= 0)
                                timeLeft = MetaExecutor.timeoutMillis;

                            // Wakes any thread waiting on this executor's monitor before the loop
                            // itself waits.
                            notifyAll();
                            wait(timeLeft);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            return;
        } finally {
            // Runs on every exit, whether by interruption or by an unchecked exception.
            store.close();
        }
    }

    public final void setApprovals(NotificationListener ap) {
        assert ap != null;
        approvals = ap;
    }

    protected final MetaManager getContext() {
        return manager;
    }

    /**
     * Returns true once the handler's outcome has been consumed or deferred. While process returns
     * false, no outcome has arrived yet, so the handler is kept and polled again on a later pass.
     */
    private boolean commitPending() {
        boolean resume = false;
        if (commitHandler != null) {
            try {
                if (commitHandler.process(manager, approvals)) {
                    commitHandler = null;
                    // Only a consumed outcome is committed to the store, and pendingCount then
                    // decides whether failureCount is reset or increased.
                    store.commit();

                    if (pendingCount() == 0)
                        failureCount = 0;
                    else {
                        failureCount++;
                    }
                    resume = true;
                }
            } catch (IOException temporary) {
                // A connection rejection rethrown by process drops the handler without
                // store.commit and blocks startNextTransaction for 60 s through retryAfter.
                log.info("Delaying commit of " + commitHandler + " due to "
                        + temporary);
                commitHandler = null;
                retryAfter = sys.Time.millis() + 60 * 1000;
                resume = true;
            }
        }
        return resume;
    }

    private boolean processIncoming() {
        boolean work = false;
        // First step: the head of pendingCommits. If tryAcquire makes progress, the pass counts as
        // work. Once the head is done, it is removed and completed, and if completion fails its
        // session is released from the store.
        if (pendingCommits != null) {
            if (pendingCommits.isEmpty()) {
                pendingCommits = null;
            } else {
                final PendingAcquire accessTracker = pendingCommits.getFirst();

                if (accessTracker.tryAcquire(elementCache))
                    work = true;
                else if (accessTracker.isDone()) {
                    final PendingAcquire lock = pendingCommits.removeFirst();
                    assert lock == accessTracker;
                    try {
                        accessTracker.complete();
                    } catch (FacadeBaseException e) {
                        store.release(accessTracker.getSession());
                    }
                    work = true;
                }
            }
        }
        if (work) {
            return true;
        }

        synchronized (incoming) {
            // current is set to the head of incoming but not removed yet. It leaves the list only
            // once advance returns true.
            if (incoming.isEmpty())
                return false;
            else {
                // current persists between passes, so a transaction whose advance returned false
                // stays at the head and is tried again.
                if (current == null)
                    current = incoming.getFirst();
            }
        }

        drainListeners();

        // When advance returns false, work stays false, and the loop may wait until the next
        // wake-up or timeout before trying this transaction again.
        boolean needsMetaData = current.advance();
        if (needsMetaData) {
            synchronized (incoming) {
                incoming.removeFirst();
            }
            log.debug("processing incoming {}", current
                    .toString());
            try {
                drainListeners();

                // Only a transaction that executes without exception is handed to the store.
                // Aborts and facade failures discard it, and an interruption restores the thread's
                // interrupt flag, so the loop ends at its next wait.
                current.executeTransaction();
                store.enqueue(current);
            } catch (AbortException e) {
                // silent abort
            } catch (FacadeBaseException e) {
                // failed transactions are dropped
            } catch (InterruptedException e) {
                // shutdown processing
                Thread.currentThread().interrupt();
            } finally {
                // current is cleared on every outcome, and threads waiting on this monitor are
                // woken.
                current = null;
                synchronized (this) {
                    notifyAll();
                }
            }
            work = true;
        }
        return work;
    }

    private boolean startNextTransaction() {
        boolean progress = false;
        // All four conditions must hold: a stored transaction exists, no commit is in flight, no
        // acquisitions are outstanding, and retryAfter has passed.
        if (store.hasNext() && commitHandler == null
                && pendingCommits == null && sys.Time.millis() > retryAfter) {
            // start next general transaction
            Transaction current = store.next();
            commitHandler = new TransactionHandler(this, current);
            try {
                // Errors raised while sending are recorded in the new handler at once, so the next
                // commitPending pass processes them like an asynchronous outcome.
                current.executeWith(executorCore, commitHandler);
            } catch (ChainedIOException e) {
                commitHandler.onConnectionError(e);
            } catch (ElementException e) {
                commitHandler.onException(e);
            }
            progress = true;
        }
        return progress;
    }

    public final void submit(final app.queue.Transaction transaction) {
        // Throttles the calling thread until at most pollLimit transactions are pending.
        waitUntilBelow(pollLimit);
        enqueue(transaction);
    }

    /**
     * SneakyThrows lets the InterruptedException from sleep escape unchecked.
     */
    @SneakyThrows
    public final void waitUntilBelow(int limit) {
        // Polls every 50 ms, then waits for manager capacity of limit times 50, for example 5000
        // when the limit is 100.
        while (pendingCount() > limit) {
            Thread.sleep(50);
        }
        manager.awaitCapacity(limit * 50);
    }

    public final void enqueue(Transaction transaction) {
        assert transaction != null;
        synchronized (incoming) {
            // A transaction activated again (ParentItem.addFile activates it, then its caller's
            // execute() does) runs once: it is queued only while not queued, running or settled.
            if (incoming.contains(transaction) || transaction == current || transaction.isSettled()) {
                return;
            }
            log.info("Queued new transaction " + transaction);
            incoming.addLast(transaction);
        }
        // Called after the incoming lock is released, because wakeUp synchronizes on this
        // executor.
        wakeUp();
    }

    /**
     * Clears idle under the same monitor the loop waits on, so no wake-up is lost between the
     * loop's check and its wait.
     */
    protected final synchronized void wakeUp() {
        notifyAll();
        idle = false;
    }


    @Override
    public final void onRequestSent(MetaRequest request) {
        // The request's result is applied later on the loop thread through elementUpdated, not on
        // the caller's thread.
        assert request.hasResult();
        queue.pendingResults.offer(request);
        wakeUp();
    }

    public final void scheduleCallback(ElementKey id, SessionContext ctx) {
        queue.submit(new LoadTask(this, id, ctx));
        wakeUp();
    }

    /**
     * Matches by thread name only, so any other thread named "MetaExecutor" also counts.
     */
    public static boolean isExecutorThread() {
        return "MetaExecutor".equals(Thread.currentThread().getName());
    }

    /**
     * Counts transactions still in incoming plus those held by the upload store.
     */
    private int pendingCount() {
        return incoming.size() + store.size();
    }

    @Override
    public final void onRequestCompleted(MetaRequest request) {
        // Posts the event directly on the calling thread, without going through the loop.
        listener.postEvent(request);
    }

    public final void runLater(Runnable runnable) {
        queue.submit(runnable);
        wakeUp();
    }

    final void drainListeners() {
        for (ITransactionStatusListener traceModule : listeners) {

        }
    }

    public final void shutdown() {
        interrupt();
    }

    @Override
    public String toString() {
        // Shows the current transaction's name when one is running. Otherwise, with pending work,
        // it shows the failure and pending counts. Otherwise the status stays null, which gives
        // "MetaExecutor, null".
        String status = null;

        String txInfo = null;
        Transaction transaction = current;
        if (transaction != null) {
            txInfo = transaction.getName();
        }
        if (txInfo == null) {
            int pending = pendingCount();
            if (pending != 0) {
                status = Messages.get("StatusFacade.trans.pending2",
                        failureCount, pending);
            }
        } else
            status = txInfo;

        status = getName() + ", " + status;
        return status;
    }

    public final Listener getCache() {
        return cache;
    }

    public final void runAnalysis(ElementKey ownKey,
                                  SavedRequest graphRequest, Signature2 sig) {
        // Sends one saved request, with an EventForwarder that routes the replies back to this
        // executor.
        executorCore.submitRequests(
                new EventForwarder(this, ownKey), ownKey, new SavedRequest[]{graphRequest}, sig);
    }

}
