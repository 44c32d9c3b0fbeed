package app.meta.api;

import app.access.KeyPair;
import app.entity.Element;

import events2.ElementListener;

import errors.ElementException;

import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;
import lombok.SneakyThrows;

/**
 * A provider of metadata.
 */
public interface MetaProvider {

    /**
     * Returns the meta corresponding to the given key if available
     * @param key a key identifying the meta
     * @return meta corresponding to the key
     * @throws ElementNotInCacheException If the element is not in cache
     */
    public Element getMeta(KeyPair key) throws ElementException;

    /**
     * Returns the meta corresponding to the given key, returns the element If meta is already
     * loaded. Otherwise fetches the meta from the server
     * @param delivery the delivery object used by the method
     * @param key the meta id to be loaded
     */
    public Element requestMeta( final Delivery delivery, final KeyPair key) throws ElementException;

    /**
     * Returns the meta corresponding to the given key. The method blocks and
     * returns only when meta is obtained/can't be got
     * @param delivery
     * @param key
     * @return the meta corresponding to the key given
     * @throws ElementException If an error occurs while getting the meta
     * @throws InterruptedException If the thread is interrupted
     */
    public Element requestMetaSync(final Delivery delivery, KeyPair key, boolean skipErrorHandler)
    throws ElementException, InterruptedException;

    /**
     * This method takes care of the entire cycle of processing a request.
     * @param key
     * @param callback
     */
    public void processRequest( final KeyPair key, final FilteredCallback callback);

    /**
     * Returns the meta corresponding to a given key. The meta is returned by the callback method
     * with the delivery object
     * @param delivery
     * @param key
     * @param listener
     */
    public void requestMetaWithCallback( final Delivery delivery, final KeyPair key, final ElementListener listener);

    // The same requests under the names that callers use.

    @SneakyThrows(ElementException.class)
    default Element get(KeyPair key) throws errors.ElementLoadException {
        return getMeta(key);
    }

    @SneakyThrows(ElementException.class)
    default Element lookup(KeyPair key) {
        return getMeta(key);
    }

    @SuppressWarnings("unchecked")
    default <T extends Element> T resolve(KeyPair key) throws ElementException {
        return (T) getMeta(key);
    }

    @SneakyThrows(ElementException.class)
    default Element load(Delivery delivery, KeyPair key) {
        return requestMeta(delivery, key);
    }

    default Element load(Delivery delivery, KeyPair key, boolean skipErrorHandler)
    throws ElementException, InterruptedException {
        return requestMetaSync(delivery, key, skipErrorHandler);
    }

    @SneakyThrows(ElementException.class)
    default Element fetch(Delivery delivery, KeyPair key) {
        return requestMeta(delivery, key);
    }

    default void fetch(Delivery delivery, KeyPair key, ElementListener listener) {
        requestMetaWithCallback(delivery, key, listener);
    }

    default void subscribe(Delivery delivery, KeyPair key, ElementListener listener) {
        requestMetaWithCallback(delivery, key, listener);
    }

    default Element fetchBlocking(Delivery delivery, KeyPair key, boolean skipErrorHandler)
    throws ElementException, InterruptedException {
        return requestMetaSync(delivery, key, skipErrorHandler);
    }

    default Element resolve(Delivery delivery, KeyPair key, boolean skipErrorHandler)
    throws ElementException, InterruptedException {
        return requestMetaSync(delivery, key, skipErrorHandler);
    }
}
