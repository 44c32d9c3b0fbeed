package app.meta.impl;

import app.access.ElementKey;
import app.access.KeyPair;
import app.cache5.DiskCache;
import app.entity.Element;
import app.meta.api.MetaProvider;
import app.stamp.ElementStamp;
import app.stamp.StampListener;
import app.stamp.StampStore;

import cache.CorruptionLogger;
import cache.MaintenanceTask;

import codec3.ElementCodec;
import codec3.RecordCodec;

import events2.ElementListener;

import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNotInCacheException;
import errors.ElementReceptionFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.solrira.FileException;

import messaging.delivery.BlockingResult;
import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;
import messaging.delivery.FutureResult;

import pool.TaskExecutor;

import protocol.messages.MessageVisitor;

import sync.FailedElement;
import sync.SyncElement;

import java.io.File;
import lombok.SneakyThrows;

/**
 * A manager used for storing, loading and requesting for metadata.
 *
 */
public class MetaManager implements MetaProvider {

    private static final Logger log = LoggerFactory.getLogger( MetaManager.class);
    private final MetaCache cache;
    private final RequestRegistry requests;
    private final StampStore fetcher;
    private final MessageVisitor dispatcher;

    /**
     * Constructor that creates an instance of MetaManager with the given params
     * @param executor
     * @param multicastListener
     * @param directory
     * @param dispatcher
     * @param codec
     */
    public MetaManager( final TaskExecutor executor,
            final StampListener multicastListener,
            final File directory,
            final MessageVisitor dispatcher,
            final ElementCodec codec)
    throws InterruptedException, FileException {

        // The disk cache is handed to the maintenance task before the memory cache wraps it, so
        // both work on the same store.
        final DiskCache<KeyPair, Element> disk = new DiskCache<>( new CorruptionLogger(), directory,
                "MetaC", new RecordCodec(), codec);
        MaintenanceTask.schedule( executor, disk);
        cache = new MetaCache( disk);
        fetcher = new StampStore( executor, multicastListener, dispatcher, directory);
        this.dispatcher = dispatcher;
        // The registry takes the fetcher, so the fetcher has to be built first.
        requests = new RequestRegistry( fetcher, codec);
    }

    /**
     * Sets the meta listener for this meta manager
     * @param listener
     */
    public final void setListener( final MetaListener listener) {
        requests.setListener( listener);
    }

    /**
     * Stores a new MetaElement in the cache. If there is an existing meta already, it is replaced
     * only when the new meta is newer.
     * @param newMeta the meta element to be stored in cache memory
     * @return the meta element kept in the cache
     */
    public final synchronized Element storeMeta( Element newMeta) {
        assert newMeta.hasContent() : newMeta;

        // The key comes from the element itself, so the key check in putMeta always holds here.
        final KeyPair key = newMeta.hasKeyId();
        final Element current = cache.getValidated( key);
        Element element;
        if (current == null) {
            cache.putMeta( key, newMeta);
            // current is null on this branch, so the element is stored with no previous link.
            newMeta.setPrevious( current);
            element = newMeta;
        }
        else if ((current.getVersion() < newMeta.getVersion()) || (SyncElement.class.isInstance(newMeta) && (current.getVersion() == newMeta.getVersion())) ) {
            // Any decrypted content of the cached element is copied into its replacement. A copy
            // failure is ignored and the new element is stored as it is.
            if (current.isDecrypted()) {
                try {
                    newMeta.copyIfNotDecrypted( current);
                } catch (final ElementException ignored) {
                }
            }
            newMeta.setPrevious( current);
            cache.putMeta( key, newMeta);
            element = newMeta;
        }
        // the cached version is newer
        else if (current.getVersion() > newMeta.getVersion()) {
            // no checks done, returning the cached one
            element = current;
        }
        // same version: keep the cached one, taking the decrypted content of the new one if needed
        else {
            // Equal versions are expected to carry the same nonce.
            assert current.getNonce() == newMeta.getNonce();
            if (!current.isDecrypted() && newMeta.isDecrypted()) {
                try {
                    current.copyIfNotDecrypted( newMeta);
                } catch (final ElementException ignored) {
                }
            }
            // have the updated one here
            element = current;
        }

        return element;
    }

    /**
     * Removes the stale elements.
     */
    public final synchronized void evictStale( final ElementKey owner, final ElementStamp[] stampPairs) {

        // A cached element is dropped when its version is at or above the stamp. An empty array
        // removes nothing.
        for (final ElementStamp elementStamp : stampPairs) {
            final KeyPair key = new KeyPair( owner, elementStamp.element);
            final Element element = cache.getValidated( key);
            if ((element != null) && (element.getVersion() >= elementStamp.stamp)) {
                cache.remove( key);
            }
        }
    }

    /**
     * Returns the meta element corresponding to the given key, if it is cached in memory. Otherwise throws
     * ElementNotInCacheException.
     * @param key
     */
    public final Element getLoadedMeta( final KeyPair key) throws ElementDeletedException, ElementNotInCacheException {

        // peek skips the type check done by getValidated, and the caller gets the parent element
        // rather than the cached one.
        Element element = ( Element) cache.peek( key);
        if (element != null) {
            element = element.getParentElement();
        }
        else {
            throw new ElementNotInCacheException( key);
        }

        return element;
    }

    /**
     * Returns the cached meta element if available. Otherwise throw ElementNotInCacheException with the key.
     * @param key
     */
    @Override public final Element getMeta( final KeyPair key) throws ElementNotInCacheException, ElementDeletedException {
        try {
            // checkStamp may throw checked exceptions such as ElementDeletedException. The catch
            // below rethrows them unwrapped, although getMeta declares none.
            fetcher.checkStamp( key);

            final Element cacheMatch = cache.getValidated( key);
            if (cacheMatch == null) {
                throw new ElementNotInCacheException( key);
            }
            if (cacheMatch.isDecrypted() == false) {
                // A cached element is decrypted on first access, so getMeta only returns decrypted
                // elements.
                cacheMatch.decryptInSession();
                assert cacheMatch.isDecrypted();
            }
            return cacheMatch;
        }
        catch (final Throwable t) {
            // checked exceptions are passed on undeclared
            throw sneakyThrow( t);
        }
    }

    @SneakyThrows(ElementException.class)
    @Override public final Element requestMeta( final Delivery delivery, final KeyPair key)  {
        final FutureResult result = new FutureResult( key);

        processRequest( key, new FilteredCallback( delivery, result)) ;

        return result.getResult();
    }

    @Override public final void requestMetaWithCallback( final Delivery delivery, final KeyPair key, final ElementListener listener) {
        processRequest( key, new FilteredCallback( delivery, listener)) ;
    }

    @Override public final Element requestMetaSync(final Delivery delivery, final KeyPair key, final boolean skipErrorHandler) throws ElementException, InterruptedException{
        // awaitResult blocks until the callback chain delivers a result or an error.
        final BlockingResult result = new BlockingResult( skipErrorHandler);

        requestMetaWithCallback( delivery, key, result) ;

        return result.awaitResult();
    }

    @Override public final void processRequest( final KeyPair key, final FilteredCallback callback) {
        assert callback != null;

        Element element = null;
        MetaRequest request = null;
        try {
            // The lookup and getOrCreate share the manager lock with storeMeta, so concurrent
            // callers for one key end up on one request.
            synchronized(this) {
                try {
                    String message = "Try to request meta " + key;
                    log.debug(message);
                    element = cache.getValidated( key);
                    request = requests.getOrCreate( key, element);
                    message = "Request for " + key + " created : " + request + " meta : " + element;
                    log.debug(message);
                }
                catch (final ElementReceptionFailedException failure) {
                    // without a cached meta there is nothing to fall back on
                    if (element == null) {
                        // A reception failure, such as the registry limit, is swallowed when a
                        // cached meta exists. request then stays null and the cached meta is
                        // delivered.
                        throw failure;
                    }
                }
            }

            // request is null when the registry made none for a cached meta, or when the limit was
            // hit with a cached meta. In both cases element is set.
            if (request == null) {
                assert element != null;

                deliverMeta(element, callback);
            }
            else {
                try {
                    // The cached copy goes to the callback at once while the request still runs,
                    // so the callback may get a newer element later.
                    if (element != null) {
                        try {
                            if (callback.deliverIfAccepted(element)) {
                                callback.elementArrived(element);
                            }
                            else {
                                if (callback.isReady()) {
                                    element.decryptInSession();
                                    callback.elementArrived(element);
                                }
                            }
                        }
                        catch (final ElementException ignored) {
                        }
                    }

                    final String message = "Processing request for " + key;
                    log.debug(message);
                    // advance runs outside the manager lock and takes only the request's own lock.
                    request.advance( dispatcher, callback);
                }
                catch (final RequestException e1) {
                    // The request had already completed. Its result is delivered when present,
                    // otherwise its error.
                    element = e1.getMeta();
                    if (element == null) {
                        callback.errorOccurred( e1.getError());
                    }
                    else {
                        deliverMeta( element, callback);
                    }
                }
                finally {
                    final String message = "Request processed " + key + " meta obtained :" + element;
                    log.debug(message);
                }
            }
        }
        catch (final ElementDeletedException e) {
            // Raised by the registry's stamp check; the error goes to the callback instead of the
            // caller.
            callback.errorOccurred( e);
        }
        catch (final ElementReceptionFailedException e) {
            callback.errorOccurred( e);
        }
    }

    /**
     * Used for delivering the result with the given callback
     * @param meta
     * @param callback
     */
    private static void deliverMeta(final Element meta, final FilteredCallback callback) {
        // An accepted element goes out as a result. A ready callback gets it through the element
        // itself. Any other callback is reset.
        if (callback.deliverIfAccepted( meta)) {
            callback.elementArrived( meta);
        }
        else {
            if( callback.isReady()) {
                meta.deliverTo( callback);
            }
            else {
                callback.reset();
            }
        }
    }

    /**
     * Waits until the number of pending requests is no greater than the given capacity.
     * @param capacity the largest number of pending requests
     */
    public final void awaitCapacity( final int capacity) throws InterruptedException{
        // remove in the registry wakes this wait each time a request leaves.
        requests.waitUntilSize( capacity);
    }

    /**
     * Removes the stamp of the given key and marks its cached element as deleted.
     * @param key
     */
    public final void invalidate(final KeyPair key) {
        // The stamp is dropped first. The cached element stays in the cache but gets a deleted
        // failure copied into it.
        fetcher.remove( key);
        final Element element = ( Element) cache.peek( key);
        if (element != null) {
            element.copyIfNotDecrypted( new FailedElement(new ElementDeletedException(key)));
        }
    }

    /**
     * Updates the fetcher with the given key and stamps
     * @param key
     * @param stamps
     */
    public final void applyUpdates( final ElementKey key, final ElementStamp[] stamps) {
        fetcher.put(key, stamps);
    }

    /**
     * Closes the element cache and the store behind it.
     */
    public final void close() {
        cache.close();
        // The stamp store's index is closed with it (StampIndex.clear closes its cache).
        fetcher.clear();
    }

    /**
     * Removes all the data from the caches and fetchers.
     */
    public final void clear() {
        cache.clear();
        fetcher.clear();
    }

    /**
     * Returns the fetcher linked to this metamanager
     */
    public final StampStore getFetcher() {
        return fetcher;
    }

    /**
     * The cast to T is erased, so a checked throwable leaves without wrapping. Returning
     * RuntimeException lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings( "unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown) throws T {
        throw ( T) thrown;
    }
}
