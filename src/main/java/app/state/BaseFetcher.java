/*
 * Routes every MetaProvider request in this class through getMeta with the given key pair. The
 * synchronous variants return its element and rethrow an ElementException unchecked through
 * SneakyThrows. The callback variants report the element or the error to a FilteredCallback.
 */
package app.state;

import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import events2.ElementListener;
import errors.ElementException;
import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;
import lombok.SneakyThrows;

public abstract class BaseFetcher implements MetaProvider {

    @Override
    @SneakyThrows(ElementException.class)
    public final Element requestMeta(Delivery delivery, KeyPair sk) {
        return getMeta(sk);
    }

    @Override
    public final void requestMetaWithCallback(Delivery delivery, KeyPair sk, ElementListener listener) {
        // The delivery only reaches the FilteredCallback. The element itself still comes from
        // getMeta, on the calling thread, before this method returns.
        processRequest(sk, new FilteredCallback(delivery, listener));
    }

    @Override
    public final void processRequest(KeyPair sk, FilteredCallback callback) {
        // An ElementException from getMeta goes to callback.errorOccurred instead of to the caller.
        try {
            callback.elementArrived(getMeta(sk));
        } catch (ElementException e) {
            callback.errorOccurred(e);
        }
    }

    @Override
    @SneakyThrows(ElementException.class)
    public final Element requestMetaSync(Delivery delivery, KeyPair key, boolean force) {
        return getMeta(key);
    }
}
