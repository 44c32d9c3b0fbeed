package app.meta.impl;

import app.access.KeyPair;
import app.entity.Element;

import clearance2.GroupRoom;

import events2.ElementEvent;
import events2.ElementListener;

import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;
import errors.ElementReceptionFailedException;
import errors.InvalidPasswordException;

import messaging.delivery.FilteredCallback;

import protocol.BaseRuntimeException;
import protocol.messages.AcknowledgementHandler;
import protocol.messages.ByteSlice;
import protocol.messages.HeartbeatHandler;
import protocol.messages.MessageVisitor;
import protocol.messages.PairBindingHandler;
import protocol.messages.RegistrationHandler;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sys.ArrayUtils;

/**
 * A request for fetching the metadata from the given key.
 *
 */
public class MetaRequest implements ElementListener, PairBindingHandler, AcknowledgementHandler, RegistrationHandler,
HeartbeatHandler {

    private final static Logger log = LoggerFactory.getLogger( MetaRequest.class);
    private Element result;
    private ElementException error;
    /**
     * List of request callbacks, the array is resized each time a callback is added.
     */
    private FilteredCallback[] waiters;
    private final RequestRegistry registry;
    private final MetaListener listener;
    private final KeyPair key;
    /**
     * the meta already known before the request
     */
    private final Element baseMeta;
    private RequestState state;

    public MetaRequest( final MetaListener listener, final RequestRegistry registry , final KeyPair key, final Element baseMeta) {
        assert (key.getElement().getTypeCode() != 1) || key.getOwner().isType11() :
            "Only users can have a root " + key;

        this.registry = registry;
        this.listener = listener;
        this.key = key;
        this.baseMeta = baseMeta;
        this.state = RequestState.CREATED;
        assert (baseMeta == null) || baseMeta.hasKeyId().equals( key) : baseMeta.hasKeyId() + ", " + key;
    }

    /**
     * Method to progress with the given Request and the given callback.
     * @param dispatcher
     * @param callback
     */
    public final void advance( final MessageVisitor dispatcher, final FilteredCallback callback)
    throws RequestException {

        // The labeled block lets the DECRYPTING case leave the lock and deliver the known result
        // below.
        decrypting: {
            synchronized(this) {
                switch (state) {
                    case CREATED:
                        // A full fetch is used when nothing is cached or the callback is pending.
                        // Otherwise the cached version is acknowledged, and the server may answer
                        // with no data.
                        if ((baseMeta == null) || callback.isPending()) {
                            // Type 1 keys send the whole key with a handle. An
                            // InvalidPasswordException becomes the request's error instead of
                            // propagating.
                            if (key.getType() == 1) {
                                try {
                                    dispatcher.visitPairBinding( this, key, callback.getHandle( key));
                                }
                                catch (final InvalidPasswordException e) {
                                    onProtocolError( e);
                                }
                            }
                            else {
                                dispatcher.visitPairBinding( this, key.getOwner(), key.getElement());
                            }
                        }
                        else if (key.getType() == 1) {
                            // For type 1 keys the cached meta is taken to be a GroupRoom.
                            dispatcher.visitAcknowledgement( this, key, ((GroupRoom)baseMeta).getSecret(), baseMeta.getVersion());
                        }
                        else {
                            dispatcher.visitAcknowledgement( this, key.getOwner(), key.getElement(), baseMeta.getVersion());
                        }
                        // The state moves on even when the password error was already recorded.
                        state = RequestState.SENT_TO_SERVER;
                        break;
                    case SENT_TO_SERVER:
                        break;
                    case COMPLETED:
                        // A completed request hands its result or error to the caller through the
                        // exception.
                        throw new RequestException( result, error);
                    default:
                        // the result is already known and being decrypted
                        break decrypting;
                }

                // Queued callbacks are answered later in buildResult.
                addWaiter( callback);
                return;
            }
        }

        // The DECRYPTING state means the result is already known.
        if (callback.deliverIfAccepted( result)) {
            callback.elementArrived( result);
        }
        else {
            if (callback.isReady()) {
                addWaiter( callback);
            }
            else {
                callback.reset();
            }
        }
    }

    /**
     * Method to add a callback.
     * @param callback
     */
    private synchronized void addWaiter( final FilteredCallback callback) throws RequestException {
        if (state == RequestState.COMPLETED) {
            throw new RequestException( result, error);
        }
        if (waiters == null) {
            waiters = new FilteredCallback[] {callback};
        }
        else {
            // Each add copies the array and grows it by one.
            this.waiters = ArrayUtils.appendElement( waiters, callback,
                    new FilteredCallback[1 + waiters.length]);
        }
    }

    @Override public final void elementUpdated( final ByteSlice data) {
        elementRemoved( data);
    }

    @Override public final void elementRemoved( final ByteSlice data) {
        // Null data is only valid when a cached meta exists.
        if (data == null) {// no data from the server: keep the existing meta
            assert baseMeta != null : key + ", " + data;
            result = baseMeta;
            listener.onRequestSent( this);
        }
        else {
            handleBinding( data);
        }
    }

    @Override public final void handle( final ByteSlice data) {
        handleBinding( data);
    }

    @Override public final void handleBinding( final ByteSlice data) {
        assert data != null;

        try {
            final Element meta = registry.getConfig().decode( data.toByteBuffer());

            final String message = "Element received : " + meta.getOwner();
            log.debug(message);

            // The cached meta wins ties: with base version 5 and received version 5, the base is
            // kept.
            if ((baseMeta != null) &&  (baseMeta.getVersion() >= meta.getVersion())) {
                // the existing meta is at least as recent as the received one
                result = baseMeta;
            }
            else {
                assert meta.hasKeyId().equals( key) : "Wrong key: " + meta.hasKeyId() + ", "
                + key + ", " + data.toByteBuffer().remaining();
                result = meta;
                // Only reached for a received element that is newer than the base.
                meta.init();
            }
            listener.onRequestSent( this);
        }
        catch( final BaseRuntimeException e) {
            log.warn( "Invalid element: " + key, e);
            onProtocolError( new RemoteException( "Element deserialization failure", e));
        }
        catch( final AssertionError e) {
            log.warn( "Invalid element: " + key, e);
            onProtocolError( new RemoteException( "Element deserialization failure", e));
        }
    }

    /**
     * Method to handle some exceptional situations and set errors.
     * @param e the exception occured
     */
    @Override public final void onProtocolError( final RemoteException e) {

        if (e instanceof ElementException) {
            // A never-existed answer with a cached meta falls back to it and sets no error.
            if (e instanceof ElementNeverExistedException && baseMeta != null ) {
                result = baseMeta;
            }
            else {
                error = (ElementException)e;
                // An error about another element is wrapped as a reception failure for this key.
                if (!error.getCacheKey().equals( key.getElement())) {
                    log.warn( "Reception of " + key + " failed", e);
                    error = new ElementReceptionFailedException( key, e);
                }
                else {
                    if (error instanceof ElementDeletedException) {
                        // A deleted element's stamp is dropped so it is not fetched again.
                        registry.cancelFetch( key);
                    }
                }
            }
        }
        else {
            log.warn( "Reception of " + key + " failed", e);
            error = new ElementReceptionFailedException( key, e);
        }

        listener.onRequestSent( this);
    }

    /**
     * Method to handle some exceptional situations and set errors.
     * @param e the exception occured
     */
    @Override public final void onConnectionError( final ChainedIOException e) {
        // A chained IO failure falls back to the cached meta when there is one.
        if (baseMeta == null) {
            error = new ElementReceptionFailedException( key, e);
        }
        else {
            result = baseMeta;
        }

        listener.onRequestSent( this);
    }

    /**
     * Stores the received result, lets the waiting callbacks filter it and starts its decryption if needed.
     * @param metaManager the manager storing the result
     */
    public final void elementUpdated( final MetaManager metaManager) {
        assert Thread.currentThread().getName().equals( "MetaExecutor");

        int index = 0;
        if ((result != null) && (result != baseMeta)) {
            // storeMeta may return the cached element instead of the received one when the cached
            // one is newer.
            result = metaManager.storeMeta( result);
        }

        synchronized(this) {
            assert state != RequestState.COMPLETED;

            if (result == null) {
                assert error != null;

                complete();
                return;
            }

            assert result.hasKeyId().equals( key) : result.hasKeyId() + ", " + key;
        }

        // filter the callbacks outside the lock
        final FilteredCallback[] waiters2 = waiters;
        for (final FilteredCallback element2 : waiters2) {
            element2.deliverIfAccepted( result);
        }

        synchronized(this) {
            // A result that is already decrypted completes at once. buildResult then delivers it.
            if (result.isDecrypted()) {
                complete();
                return;
            }

            state = RequestState.DECRYPTING;
        }

        assert state == RequestState.DECRYPTING;
        boolean isAccepted = false;
        // Ready callbacks are kept and the others are reset. If none is ready, the request ends
        // with a ConnectionError through errorOccurred.
        for (; index < waiters.length; index++) {
            if (waiters[index].isReady()) {
                isAccepted = true;
            }
            else {
                waiters[index].reset();
            }
        }

        if (isAccepted) {
            result.attach( this);
        }
        else {
            // no callback is ready any more
            errorOccurred( new ConnectionError( result));
        }
    }

    /**
     * Method to mark the completion of the current request : cleans up the registry and calls the request listener.
     */
    private void complete() {
        if (state != RequestState.COMPLETED) {
            state = RequestState.COMPLETED;
            // The version given to the registry is the result's version. Without a result it is
            // Integer.MAX_VALUE for a deleted element and -1 for any other error.
            final int version = (result == null) ? (error instanceof ElementDeletedException ? Integer.MAX_VALUE : -1) :
                result.getVersion();
            registry.remove( key, version, this);
            listener.onRequestCompleted( this);
        }
    }

    /**
     * Delivers the result or the error of this request to the callbacks and builds the matching ElementEvent.
     * @return the event for the result or the error
     */
    public final ElementEvent buildResult() {
        int index = 0;

        ElementEvent event;
        assert state == RequestState.COMPLETED;
        // Only a decrypted result is delivered. Otherwise every waiter gets the error.
        if ((result != null) && result.isDecrypted()) {
            FilteredCallback[] waiters = this.waiters;
            for  (final int length = waiters.length; index < length; index++) {
                waiters[index].elementArrived( result);
            }

            event = result.getDefaultHandler();
        }
        else {
            assert error != null : result;

            FilteredCallback[] waiters = this.waiters;
            for  (final int length = waiters.length; index < length; index++) {
                waiters[index].errorOccurred( error);
            }

            event = new ElementEvent( key, error, error.getErrorState());
        }

        return event;
    }

    /**
     * Method to handle the update in the Metadata element.
     */
    @Override public final void elementUpdated( final Element meta) {
        assert (meta == result) : meta.getOwner() + ", " + result.getOwner() + ", " + key;
    }

    /**
     * Method to handle the arrival of the given Metadata element.
     */
    @Override public final synchronized void elementArrived( final Element meta) {
        assert (meta == result) : meta.getOwner() + ", " + result.getOwner() + ", " + key;
        assert meta.isDecrypted();

        // Arrival of the decrypted element completes the request.
        complete();
    }

    /**
     * Method to handle the Exception occuring on the given meta
     */
    @Override public final synchronized void errorOccurred( final ElementException e) {
        // Errors count only while DECRYPTING. After completion they are ignored.
        if (state == RequestState.DECRYPTING) {
            error = e;
            complete();
        }
        else {
            assert state == RequestState.COMPLETED : state;
        }
    }

    /**
     * Method to check if the request has a result or an error
     */
    public final boolean hasResult() {
        return (result != null) || (error != null);
    }

}
