/*
 * Loads a tree of elements through a TaskQueue whose slots count outstanding requests; refresh
 * walks from the root with ChildrenLoadHandler and RootLoadListener, loadElements fetches listed
 * elements with ElementFetchHandler, and when the last slot is released the queue reports progress
 * through LoadFinishTask. The synchronized(queue) blocks share the monitor that TaskQueue's own
 * synchronized methods use, and a new load starts only while the queue is idle, when its consumer
 * may be replaced.
 */
package app.nodes;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;

import app.entity.SessionView;

import app.entity2.BaseEntry;

import app.stamp.ElementStamp;

import app.journal.JournaledChildren;

import events2.ElementListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to load elements into memory
 */
public class NodeLoader {
    /**
     * True when assertions are disabled for this class; the load listeners check it before failing
     * on a not-yet-arrived error.
     */
    final static boolean assertionsOff = !NodeLoader.class.desiredAssertionStatus();

    final static Logger log = LoggerFactory.getLogger(NodeLoader.class);

    final ElementListener queueListener = new RootLoadListener(this);
    final NodeEventListener listener;
    final ElementKey root;
    final SessionView session;
    
    /**
     * Starts at -1 and is set by loadElements or by ProgressCallback; refresh compares it with the
     * root's stamp.
     */
    int generation;
    
    final TaskQueue queue;
    
    /**
     * Keyed by the owner of a JournaledChildren whose children are loading: the count of children
     * still to arrive, and the parent itself, both used by RootLoadListener.
     */
    final Map<ElementKey, AtomicInteger> pendingCounts;
    final Map<ElementKey, JournaledChildren> pendingParents;

    final static byte[] allowedTypeBytes = CodeSets.loadableTypeCodes;
    private final static Set<Byte> allowedTypes = new HashSet<Byte>();
    
    static {
        for (byte b : allowedTypeBytes) {
            allowedTypes.add(b);
        }
    }

    /**
     * Create a node loader for an element
     */
    public NodeLoader(SessionView session, NodeEventListener listener, ElementKey root) {
        this.listener = listener;
        this.root = root;
        this.session = session;
        this.generation = -1;

        queue = new TaskQueue(new LoadFinishTask(this));
        pendingCounts = new ConcurrentHashMap<ElementKey, AtomicInteger>();
        pendingParents = new ConcurrentHashMap<ElementKey, JournaledChildren>();
    }

    public final void refresh() {
        synchronized (queue) {
            if (queue.isIdle()) {
                // An unchanged stamp means nothing new to load, so progress is reported without
                // starting the queue.
                if (session.getDispatcher().getStamp(root) == generation) {
                    reportProgress();
                } else {
                    pendingCounts.clear();
                    pendingParents.clear();

                    queue.setConsumer(new ChildrenLoadHandler(this));

                    // +1 for the root fetch
                    queue.acquire();

                    // registers us to be notified of any changes in generation
                    session.getDispatcher().fetch(root, new ProgressCallback(this));
                }
            }
        }
    }

    /**
     * Loads specified elements into memory
     */
    public final void loadElements(ElementStamp[] elementStamps, int generation) {
        synchronized (queue) {
            if (queue.isIdle()) {
                this.generation = generation;

                if (elementStamps.length != 0) {
                    pendingCounts.clear();
                    pendingParents.clear();

                    queue.setConsumer(new ElementFetchHandler(this));

                    // This extra slot keeps the count above zero while the loop enqueues, so the
                    // queue cannot go idle early; the release after the loop returns it. With
                    // three stamps of which one is skipped, the count goes 1, 2, 3, then back to 2
                    // for the two requests.
                    queue.acquire();
                    for (ElementStamp elementStamp : elementStamps) {
                        if (!allowedTypes.contains(elementStamp.element.getTypeCode())) {
                            String message = "Skipping element: " + elementStamp.element.toString();
                            log.debug(message);
                            continue;
                        }

                        if (queue.acquire()) {
                            queue.enqueue(elementStamp.element);
                        }
                    }
                    queue.release();
                } else {
                    // An empty list reports progress at once with the new generation.
                    reportProgress();
                }
            }
        }
    }

    final void reportProgress() {
        listener.onProgress(generation);
    }

    public final void reset() {
        queue.abort();

        // The maps are cleared under the queue monitor, the same lock RootLoadListener holds when
        // it writes them.
        synchronized (queue) {
            pendingCounts.clear();
            pendingParents.clear();
        }
    }

    public final boolean isLoading() {
        return queue.isIdle();
    }

    public final void waitUntilIdle() throws InterruptedException {
        queue.awaitIdle();
    }

    final void loadChildren(BaseEntry node) {
        // Each member takes a slot that its ElementLoadListener releases; a null member list or an
        // aborting queue requests nothing.
        if (node.getMembers() != null) {
            for (ElementKey member : node.getMembers()) {
                if (queue.acquire()) {
                    node.getFetcher().requestMetaWithCallback(
                            node,
                            new KeyPair(node.getUser(), member),
                            new ElementLoadListener(this));
                }
            }
        }
    }
}
