package app.lookup;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.FileNode;
import app.meta.api.MetaProvider;
import errors.ElementException;
import errors.NoMatchFoundException;
import events2.ElementListener;
import tree.KeyFilter;

/**
 * Finds the child of a node by name: the node's child table gives the child's key, and the child
 * is then loaded from the provider. await waits for the outcome.
 */
public final class ChildLookup implements ElementListener {

    private final MetaProvider provider;
    private final FileNode node;
    private final KeyFilter query;
    private boolean done;
    private BaseEntry result;
    private ElementException error;

    public ChildLookup(MetaProvider provider, FileNode node, KeyFilter query) {
        this.provider = provider;
        this.node = node;
        this.query = query;
    }

    /** Starts loading the child; with no child of that name the lookup is done at once. */
    public void start() {
        ElementKey id = node.findNodeId(query.key);
        if (id == null) {
            finish(null, null);
        } else {
            provider.requestMetaWithCallback(node, new KeyPair(node.getUser(), id), this);
        }
    }

    /**
     * The child, once loaded; waits up to timeout milliseconds, or without limit for 0. Fails when
     * there is no such child, it did not come in time or could not be loaded.
     */
    public synchronized BaseEntry await(int timeout) throws NoMatchFoundException, ElementException, InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!done) {
            if (timeout == 0) {
                wait();
            } else {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new NoMatchFoundException(new ElementException("Lookup of " + query.key + " timed out"), query.key);
                }
                wait(left);
            }
        }
        if (error != null) {
            throw error;
        }
        if (result == null || !query.matches(result)) {
            throw new NoMatchFoundException(node, null, query.key);
        }
        return result;
    }

    private synchronized void finish(BaseEntry child, ElementException failure) {
        if (!done) {
            result = child;
            error = failure;
            done = true;
            notifyAll();
        }
    }

    @Override
    public void elementUpdated(Element item) {
        finish(item instanceof BaseEntry ? (BaseEntry) item : null, null);
    }

    @Override
    public void errorOccurred(ElementException e) {
        finish(null, e);
    }

    @Override
    public void elementArrived(Element item) {
        finish(null, null);
    }
}
