/*
 * Requests are counted in pending: each dispatch increments it, and each callback decrements it
 * either directly or through fail. The constructor blocks on this object's monitor until pending
 * reaches zero. Node and root answers land in resultsByNode and flatten pair relations into
 * results, while watcher-id answers land in resultsByKey.
 */
package app.collect;

import app.access.ElementKey;

import app.action.Action;
import app.action.Watcher;
import app.action.WatcherKey;

import app.change.PairKey;
import app.change.PairRelation;

import app.dispatch.Visitor;

import app.lock.request.Signature2;

import counters.Histogram;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Collects the lowest checked tick of each watcher owner,
 * then requests the resulting actions for every owner
 * and for the pending ids of the watchers,
 * and waits until all requests have answered.
 */
public class ResultCollector {
    private static final Logger log = LoggerFactory.getLogger(ResultCollector.class);

    private final HashMap<ElementKey, Action[]> resultsByNode;

    HashMap<WatcherKey, Action[]> resultsByKey;

    /**
     * The collected depths for each owner.
     */
    private final Histogram<ElementKey> depths;

    /**
     * Shared map that Action.flatten fills with pair relations from node and root answers;
     * takeResults sets it to null.
     */
    private HashMap<PairKey, PairRelation> results;

    /**
     * The source signature.
     */
    Signature2 source;

    /**
     * Count of outstanding requests, changed through incrementPending and decrementPending and
     * read by the wait loop under this object's monitor.
     */
    int pending;

    private ChainedIOException failure;

    public ResultCollector(Visitor dispatcher, Signature2 source, boolean dispatchRequests, Collection<Watcher> watchers)
            throws ChainedIOException, InterruptedException {
        this.source = source;
        this.pending = 0;
        this.depths = new Histogram<>(watchers.size());
        this.resultsByNode = new HashMap<>(watchers.size());
        this.resultsByKey = new HashMap<>(watchers.size());
        this.results = new HashMap<>();

        for (Watcher watcher : watchers) {
            ElementKey key = watcher.getOwner();
            // Each owner keeps the lowest lastChecked of its watchers; an owner with watchers at
            // ticks 5 and 3 gets depth 3.
            int depth = watcher.getLastChecked();
            if (this.depths.contains(key)) {
                depth = Math.min(this.depths.get(key), depth);
            }
            this.depths.put(watcher.getOwner(), depth);
        }

        // request the pending ids of all watchers
        if (dispatchRequests) dispatchRequests(dispatcher, watchers);

        // visit every owner
        ElementKey root = source.getEffective();
        this.depths.forEachEntry(new VisitCallback(this, dispatcher, root));

        synchronized (this) {
            while (this.pending > 0) wait();
        }
        // A connection failure is thrown only when no node or root results arrived; with partial
        // results the failure is dropped and the results are kept.
        if (this.failure != null && this.resultsByNode.isEmpty()) {
            throw this.failure;
        }
    }

    private void dispatchRequests(Visitor dispatcher, Collection<Watcher> watchers) {
        for (Watcher watcher: watchers) {
            int[] ids = watcher.getPendingIds();
            if (ids.length > 0) {
                this.incrementPending();
                dispatcher.visitIds(new WatcherResultCallback(this, watcher), watcher.getOwner(), ids);
            }
        }
    }

    final synchronized void incrementPending() {
        ++this.pending;
    }

    final synchronized void decrementPending() {
        if (--this.pending == 0) {
            notifyAll();
        }
    }

    public final void putResults(ElementKey key, Action[] value) {
        assert this.results != null;
        Object old = this.resultsByNode.put(key, Action.flatten(value, this.results));
        assert old == null;
        // Records the tick of the last action, so later getDepth calls return how far results
        // reach; value must be non-empty.
        this.depths.put(key, value[value.length - 1].getTick());
    }

    public final void fail(ChainedIOException e) {
        // Keeps only the most recent connection failure, then counts the request as answered.
        this.failure = e;
        this.decrementPending();
    }

    public final void fail(RemoteException e) {
        // Protocol errors are logged but not recorded, so they never make the constructor throw.
        log.error("", e);
        this.decrementPending();
    }

    public final Action[] getResults(ElementKey key) {
        Action[] result = this.resultsByNode.get(key);
        // Owners with no results yield an empty array rather than null.
        return result == null ? new Action[0] : result;
    }

    public final Action[] getResultsByKey(WatcherKey key) {
        // Returns null for watchers whose ids were not requested or whose request failed.
        return this.resultsByKey.get(key);
    }

    public final Collection<PairRelation> takeResults() {
        HashMap<PairKey, PairRelation> c = this.results;
        // Hands the map over once; afterwards results is null, so neither putResults nor a second
        // takeResults can be used.
        this.results = null;
        return c.values();
    }

    public final int getDepth(ElementKey key) { return this.depths.get(key); }
}
