/*
 * Keeps at most one pending MetaRequest per element key, so concurrent requests for the same
 * element share one server exchange. MetaManager calls getOrCreate under its own lock and uses the
 * cached meta whenever null comes back. When a request completes, it calls remove, which records
 * the final version in the stamp store, drops the entry and wakes threads blocked in
 * waitUntilSize.
 */
package app.meta.impl;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.stamp.StampStore;

import codec3.ElementCodec;

import errors.ElementDeletedException;
import errors.ElementReceptionFailedException;

import flags.Flags;

import java.util.HashMap;

/**
 * A registry to store all the data of a request.
 *
 */
class RequestRegistry {
    private final HashMap<ElementKey, MetaRequest> requestMap;
    private final ElementCodec config;
    private MetaListener listener;
    private final StampStore fetcher;
    /**
     * These caps on open requests make creation fail with ElementReceptionFailedException. A
     * request backed by a cached meta gets the lower cap, and debug tracing lowers both tenfold.
     */
    private static final int limitWithMeta = Flags.debugTrace ? 100 : 1000;
    private static final int limitWithoutMeta = Flags.debugTrace ? 1000 : 10000;


    public RequestRegistry( final StampStore fetcher, final ElementCodec config) {
        requestMap = new HashMap<>(20);
        this.fetcher = fetcher;
        this.config = config;
    }

    public final void setListener( final MetaListener listener) {
        this.listener = listener;
    }

    public final synchronized MetaRequest getOrCreate( final KeyPair key, final Element meta)
    throws ElementDeletedException, ElementReceptionFailedException {
        // Keyed by key.getElement() alone, so any open request for that element is reused.
        MetaRequest request = requestMap.get( key.getElement());
        if (request == null) {
            final int stamp = fetcher.checkStamp( key);
            // A request is made when nothing is cached, or when isCopyCurrent is false for the stamp
            // and the cached version. Otherwise null tells the caller to use the cached meta.
            if ((meta == null) || !fetcher.isCopyCurrent( key, stamp, meta.getVersion())) {
                request = createRequest( key, meta);
            }
        }

        return request;
    }

    private synchronized MetaRequest createRequest( final KeyPair key, final Element meta)
    throws ElementReceptionFailedException {

        MetaRequest request = requestMap.get( key.getElement());// check again
        if (request == null) {
            final int limit = meta == null ? limitWithoutMeta : limitWithMeta;
            // The test is strictly greater, so a map holding exactly the limit still accepts one
            // more: with limit 1000, the 1001st request is created and the 1002nd fails.
            if (requestMap.size() > limit) {// limit reached
                throw new ElementReceptionFailedException( key);
            }

            request = new MetaRequest( listener, this, key, meta);
            final MetaRequest old = requestMap.put( key.getElement(), request);
            assert old == null;
        }

        return request;
    }

    public final synchronized void remove( final KeyPair key, final int version, final MetaRequest request) {
        // version comes from MetaRequest.complete: the result's version, Integer.MAX_VALUE after a
        // deletion, or -1 for other errors.
        fetcher.update( key, version);
        final MetaRequest removed = requestMap.remove( key.getElement());
        assert (removed == null) || (removed == request) : removed + " " + request;

        notifyAll(); // wake threads waiting in waitUntilSize
    }

    public final synchronized void waitUntilSize( final int limit) throws InterruptedException{
        // wait until enough requests have completed
        while (requestMap.size() > limit) {
            // Rechecked after each wake, because notifyAll wakes every waiter.
            wait();
        }
    }

    public final void cancelFetch( final KeyPair key) {
        fetcher.remove( key);
    }

    public final ElementCodec getConfig() {
        return config;
    }
}
