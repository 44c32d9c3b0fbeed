/*
 * Serves meta lookups for a parent item, answering keys of type 46 from a cached children-root
 * element and sending every other key to the context's root path. refresh records the key of the
 * parent's pending children root and gets its meta for an OwnerReadListener, either by callback or
 * by a direct read. When the cached element and its parent differ in consolidation stamp,
 * readFromCache snapshots the parent's child keys and requests each child's meta with a
 * RemovalListener, returning the older element meanwhile. Fields read across threads are guarded
 * by synchronizing on this provider.
 */
package app.item;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.entity2.FileNode;
import app.journal.JournaledChildren;
import app.meta.api.MetaProvider;
import errors.ElementDeletedException;
import errors.ElementException;
import events2.ElementListener;
import flags.Flags;
import java.util.HashSet;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;
import net.jalriro.address.SharedProxyClient;
import sys.Time;
import lombok.SneakyThrows;

public class ChildrenProvider implements MetaProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ChildrenProvider.class);

    private KeyPair childrenRootKey;
    Element cacheCurrent;
    Element cacheInConstruction;
    Set<ElementKey> childrenElementsList;
    int numberOfChildrenElementsMissing;
    int childrenRootConsolidationVersion;
    ElementException exception;
    private final ParentItem mparent;
    private long prevRequest;

    public ChildrenProvider(ParentItem mparent) {
        // A count of -1 keeps isComplete false until some code sets the count to 0.
        this.numberOfChildrenElementsMissing = -1;
        this.childrenRootConsolidationVersion = -1;
        // Starting at -4000 gives -4000 + 5000 = 1000, which is at or below any clock reading of
        // 1000 ms or more, so the first refresh can send a callback request even when offline.
        this.prevRequest = -4000L;
        if (!Flags.slowMode) {
            mparent.toString();
            LOG.debug("Children provider for " + mparent);
        }
        this.mparent = mparent;
    }

    @SneakyThrows(ElementException.class)
    public final void refresh(FileNode mparentElement) {
        if (!Flags.slowMode) {
            String message = "Updating: " + mparent + ";" + mparentElement;
            LOG.debug(message);
        }
        if (mparentElement.isBusinessGroup()) {
            KeyPair keyPair;
            // The key is stored under the lock because readFromCache compares incoming keys
            // against it while holding the same lock.
            synchronized (this) {
                keyPair = new KeyPair(mparentElement.getUser(), mparentElement.getPendingNode());
                this.childrenRootKey = keyPair;
            }
            ElementListener listener = new OwnerReadListener(this);
            final long now = Time.millis();
            // A callback request goes out at most once per 5000 ms unless the connection is online.
            // Otherwise the meta is read synchronously and handed to the listener directly.
            if (SharedProxyClient.getInstance().getConnectionState().online || this.prevRequest + 5000L <= now) {
                // The timestamp moves only on the callback path, so offline direct reads do not
                // push back the next allowed request.
                this.prevRequest = now;
                requestMetaWithCallback(mparentElement, keyPair, listener);
            } else {
                try {
                    final Element metaSync = mparent.getContext().getRootPath().getMeta(keyPair);
                    listener.elementArrived(metaSync);
                } catch (Exception e) {
                    // ElementException may be thrown without being declared
                    if (!(e instanceof ElementException)) {
                        // Other exceptions propagate unchanged instead of being reported to the
                        // listener.
                        throw e;
                    }
                    listener.errorOccurred((ElementException) e);
                }
            }
        } else {
            synchronized (this) {
                // A parent that is not a business group gets no children fetch and is marked
                // complete at once.
                this.numberOfChildrenElementsMissing = 0;
            }
        }
    }

    final void fetchMissingChildren(JournaledChildren children) {
        Set<ElementKey> elementNamesList;
        synchronized (this) {
            // Copying under the lock lets the loop iterate without holding it while readFromCache
            // may replace the field.
            elementNamesList = new HashSet<ElementKey>(this.childrenElementsList);
        }
        for (ElementKey eln : (HashSet<ElementKey>) elementNamesList) {
            // Each child key is paired with the children element's user to form the request key.
            KeyPair eleKey = new KeyPair(children.getUser(), eln);
            RemovalListener listener = new RemovalListener(this);

            requestMetaWithCallback(children, eleKey, listener);
        }
    }

    private Element readFromCache(KeyPair key) throws ElementDeletedException {
        // Only type 46 keys are served from here; null tells callers to go to the root path.
        if (key.getType() == 46) {
            String message = "reading childrenRoot from cache: " + mparent;
            LOG.debug(message);
            JournaledChildren oldChildren;
            JournaledChildren children;
            synchronized (this) {
                if (exception != null) {
                    // A stored error is rethrown on every cached read, undeclared, until the field
                    // is cleared.
                    throw sneakyThrow(exception);
                }
                // Nothing is cached yet, or the key is not the one recorded by the latest refresh.
                if (this.cacheCurrent == null || !key.equals(this.childrenRootKey)) {
                    return null;
                }
                oldChildren = (JournaledChildren) this.cacheCurrent;
                children = (JournaledChildren) this.cacheCurrent.getParentElement();
                if (children.getConsolidationStamp() == oldChildren.getConsolidationStamp()) {
                    // cache is valid, reading it normally
                    this.cacheCurrent = children;
                    return children;
                }
                // construction stage started
                this.cacheInConstruction = children;
                // Snapshot of the child keys that fetchMissingChildren will request.
                this.childrenElementsList = new HashSet<ElementKey>(children.getSortedChildKeys());
            } // synchronized
            // Runs after the lock is released, so the lock is not held while the requests go out.
            fetchMissingChildren(children);
            // Callers keep seeing the older element while the new one is being built.
            return oldChildren;
        } // key.getType=...
        return null;
    }

    @Override
    @SneakyThrows(ElementException.class)
    public final Element getMeta(KeyPair key) {
        Element meta = readFromCache(key);
        // A null from the cache falls through to the root path for the same key.
        return (meta == null) ? mparent.getContext().getRootPath().getMeta(key) : meta;
    }

    @Override
    @SneakyThrows(ElementException.class)
    public final Element requestMeta(Delivery delivery, KeyPair key) {
        Element meta = readFromCache(key);
        if (meta == null) {
            meta = mparent.getContext().getRootPath().requestMeta(delivery, key);
            assert meta.isReadable() : meta  + " is not readable (bug #7858)";
        }
        return meta;
    }

    @Override
    public final void requestMetaWithCallback(Delivery delivery, KeyPair key, ElementListener l) {
        mparent.getContext().getRootPath().requestMetaWithCallback(delivery, key, l);
    }

    @Override
    public final Element requestMetaSync(Delivery delivery, KeyPair key, boolean pendingUpdate)
        throws ElementException, InterruptedException {
        Element el;
        // A pending update always bypasses the cache and asks the root path.
        if (!pendingUpdate) {
            Element meta = readFromCache(key);
            if (meta != null) {
                return meta;
            }
        }
        el = mparent.getContext().getRootPath()
            .requestMetaSync(delivery, key, pendingUpdate);
        return el;
    }

    public final synchronized boolean isComplete() {
        return (this.numberOfChildrenElementsMissing == 0);
    }

    @Override
    public final void processRequest(KeyPair key, FilteredCallback callback) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ChildrenProvider [mparent=")
            .append(mparent)
            .append(", childrenRootKey=")
            .append(childrenRootKey)
            .append(", cacheCurrent=")
            .append(cacheCurrent)
            .append(", cacheInConstruction=")
            .append(cacheInConstruction)
            .append(", childrenElementsList=")
            .append(childrenElementsList)
            .append(", numberOfChildrenElementsMissing=")
            .append(numberOfChildrenElementsMissing)
            .append(", childrenRootConsolidationVersion=")
            .append(childrenRootConsolidationVersion)
            .append(", exception=")
            .append(exception)
            .append(", prevRequest=")
            .append(prevRequest)
            .append("]");
        return builder.toString();
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception leaves without a declaration; the return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
