/*
 * Holds an element that is fetched lazily for a KeyPair reference and reports its state to
 * transfer listeners. Requests go out through requestElement, which shouldRefresh limits to one
 * per five-second window, and queueRequest sends at most one outstanding request to a
 * MetaProvider, with this item as the callback. The provider's callbacks (elementArrived,
 * elementUpdated, errorOccurred) pass through onElementEvent, which under the item's monitor
 * stores either the element or the failure, wakes waiting threads and then fires the event to the
 * listeners. Callers block in getChild or getChildNow until a LoadCheck built from needsLoad is
 * satisfied. The element, failure and pending fields are shared between these paths and guarded by
 * this item's monitor, except that element is volatile for lock-free reads.
 */
package app.item;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.error.FlaggedException;
import app.node.ClientContext;
import app.status.ExceptionMapper;
import app.transfer.TransferListener;
import app.transfer.TransferListenerList;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNotYetArrivedException;
import errors.ElementReceptionFailedException;
import java.util.Collections;
import java.util.concurrent.TimeoutException;
import events2.ElementListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import messaging.delivery.Delivery;
import app.meta.api.MetaProvider;
import sys.Time;
import lombok.SneakyThrows;

/**
 * Item whose element is resolved in the background and reported to its
 * transfer listeners once it arrives.
 */
public abstract class LazyItem implements ElementListener
{
    static final Logger log = LoggerFactory.getLogger( LazyItem.class );

    /**
     * Identity of the item: equals and hashCode both use only its element key.
     */
    final KeyPair   reference;
    ClientContext             context;
    /**
     * Time before which shouldRefresh answers false; the initial -4000 lets the first call pass
     * for any non-negative clock value.
     */
    private long              lastRefresh;
    /**
     * Volatile because getElement, isLoaded and elementUpdated read it without holding the
     * monitor.
     */
    private volatile Element  element;
    /**
     * Last reported ElementException; it is cleared when a new or different readable element
     * arrives, and it decides what getElement throws while no element is held.
     */
    private ElementException failure;
    /**
     * True while a request queued by queueRequest has not yet been answered; getItemPath resets
     * it.
     */
    private boolean pending;

    final TransferListenerList listeners = new TransferListenerList();
    

    //==========================================================================
    public LazyItem( ClientContext context, KeyPair metadata )
    {
        assert metadata != null;
        this.reference = metadata;
        this.context = context;
        lastRefresh = -4000;
    }

    public final ElementKey getNodeId()
    {
        return reference.getElement();
    }

    
    /**
     * Returns meta reference
     */
    public final KeyPair getReference()
    {
        return reference;
    }
    
    public ElementKey getDescriptor() 
    {
        return reference.getOwner();
    }

    @Override
    public int hashCode()
    {
        return getNodeId().hashCode();
    }

    @Override
    public boolean equals( final Object obj )
    {
        // Consistent with hashCode: two items are equal whenever their element keys are equal,
        // whatever their context or subclass.
        return (obj instanceof LazyItem) && reference.getElement().equals(((LazyItem)obj).reference.getElement());
    }
    
    //==========================================================================
    public Element getElement() throws FlaggedException
    {
        // Reads the volatile field once, so the checks below all see the same element.
        Element loaded = element;
        if( loaded != null )
        {
            assert loaded.isReadable() : reference;
            try
            {
                // When the element reports a distinct readable parent, that parent replaces the
                // cached element, so later calls return it directly.
                final Element ref = loaded.getParentElement();
                if( ref != loaded && ref.isReadable() )
                    loaded = element = ref;
                assert loaded.isReadable() : "item not readable: " + reference;
                return loaded;
            }catch( ElementDeletedException ex )
            {
                // A deleted parent is reported to the caller as a backend error through the
                // mapper.
                throw ExceptionMapper.toBackendError( ex );
            }
            
        }
        else
        {
            // With no element, the caller gets "not yet arrived" if no failure was reported,
            // otherwise the last failure, each mapped to a backend error.
            final ElementException lastFailure = failure;
            if( lastFailure == null )
            {
                throw ExceptionMapper.toBackendError( new ElementNotYetArrivedException( reference ) );
            }
            else 
                throw ExceptionMapper.toBackendError( lastFailure );
        }
    }

    public final boolean hasLoadFailed()
    {
        // Only a deletion counts as a failed load; other failures such as reception errors do not.
        return failure instanceof ElementDeletedException;
    }

    
    /**
     * True, if the element has been loaded.
     */
    public final boolean isLoaded()
    {
        return element != null;
    }
    
    public final boolean needsLoad( final boolean refresh )
    {
        // Example: with no element and an ElementDeletedException as failure, this is false, so
        // waiters stop; with an element loaded and a request pending, it is true only when refresh
        // is asked for.
        return (pending && refresh) || ( !isLoaded() 
            && ( failure == null || failure instanceof ElementNotYetArrivedException ) );
    }
    
    /**
     * @param listeners the listeners to add
     */
    public final void addListeners( final TransferListener[] listeners )
    {
        if( listeners != null )
        {
            for( final TransferListener tl: listeners )
            {
                this.listeners.add( tl );
            }

            // The check runs under the monitor, but the listeners are called after the monitor is
            // released.
            boolean contentLoaded = false;
            synchronized( this )
            {
                if( ! needsLoad(false))
                {
                    contentLoaded = true;
                }
            }
            
            if( contentLoaded )
            {
                // Loops over the argument array, so only the listeners just added get this GENERAL
                // event, and only if the content is already loaded.
                for( TransferListener tl: listeners )
                    tl.onElementEvent( this, ElementEvent.GENERAL, null );
            }
        }
    }
    
    //==========================================================================
    public void onElementEvent( Element element, ElementEvent status, Object exception )
    {
        synchronized( this )
        {
            // Any readable element is stored whatever the status, including ERROR.
            if( element != null && element.isReadable() )
            {
                assert element.isReadable();
                // A stored failure is dropped only when this is the first element or one that
                // differs from the current one; a repeat of the same element keeps it.
                if( failure != null && ( this.element == null || ! element.equals( this.element )) )
                {
                    log.debug( "Exception {}\u00a0unnotified on element, new version: {}", failure, reference.getElement() );
                    failure = null;
                }
                this.element = element;
            }
            else if( status != ElementEvent.ERROR && status != ElementEvent.DELETED )
            {
                if( element != null )
                    log.warn( "Event strangity: " + status + ", " + element + ", " + element.getOwner() + 
                        ", " + element.isReadable(), new Exception() );
            }
            else 
            {
                // For ERROR or DELETED the exception must be an ElementException or null. A
                // reception failure keeps any element already loaded; other failures drop it, so
                // getElement then throws the stored failure.
                failure = (ElementException) exception;
                if( !( exception instanceof ElementReceptionFailedException ) )
                {
                    this.element = null;
                }
                log.debug( "Exception {}\u00a0notified on element {}", failure, reference.getElement() );
            }
            
            // Wakes any threads waiting on this item's monitor after each state change, including
            // events that changed nothing.
            notifyAll();
        }
            
        // Trace logging is skipped only for a GENERAL event without an element.
        if( !status.equals( ElementEvent.GENERAL ) || element != null )
        {
            final String message = "Element " + element + " notified : " + status.name();
            log.trace(message);
        }
        // Listeners are called outside the monitor and get every event, even one that changed no
        // state.
        fireEvent( status, exception );
    }
    

    public final void fireEvent( final ElementEvent status, final Object data )
    {
        listeners.onElementEvent( this, status, data );
    }

    public final TransferListenerList getListeners()
    {
        return listeners;
    }

    
    
    //==========================================================================
    public BaseNode getOwnerNode()
    {
        // The owner is looked up in the context by getDescriptor, so subclasses that override the
        // descriptor change which folder is returned.
        return context.getFolder( getDescriptor() );
    }

    
    //==========================================================================
    public final boolean isRootItem()
    {
        // True when this item's descriptor equals the root's descriptor.
        return getDescriptor().equals( 
            context.getRoot().getDescriptor() );
    }

    /**
     * Waits with refresh off, so a pending request does not hold up a caller once the element is
     * loaded.
     */
    public synchronized LazyItem getChildNow( final int milliseconds ) throws FlaggedException, InterruptedException
    {
        return loadChild( milliseconds, false );
    }
    
    
    /**
     * Blocks until the element has been loaded or the timeout
     * has been reached.
     *
     * @param milliseconds
     * @return this item
     */
    public synchronized LazyItem getChild( final int milliseconds ) throws FlaggedException, InterruptedException
    {
        return loadChild( milliseconds, true );
    }
    
    /**
     * Uses a zero duration and wraps the checked exceptions in a RuntimeException.
     */
    public final synchronized LazyItem getFirstChild()
    {
        try
        {
            return loadChild( 0, true );
        }catch( final FlaggedException | InterruptedException ex )
        {
            throw new RuntimeException( ex );
        }
    }
    //==========================================================================
    private synchronized LazyItem loadChild( final int duration, final boolean refresh ) throws FlaggedException, InterruptedException
    {
        // Returns at once when nothing needs loading; otherwise waits on this item until LoadCheck
        // is satisfied, and turns a timeout into a FlaggedException that names the item.
        if( needsLoad( refresh ) )
        {
            try
            {
                Time.waitUntil( this, duration, new LoadCheck( this, refresh ) );
            }catch( final TimeoutException ex )
            {
                throw new FlaggedException( ex, "Timeout while waiting for item " + this );
            }
            assert ! needsLoad( refresh );
        }

        return this;
    }


    //==========================================================================
    protected final boolean shouldRefresh()
    {
        // Example: a call at 10000 returns true and sets lastRefresh to 15000; a call at 12000
        // returns false; a call at 15000 returns true again.
        final long time = Time.millis();
        if( time >= lastRefresh )
        {
            lastRefresh = time + 5000; /** 5 sec grace */
            return true;
        }
        return false;
    }


    //==========================================================================
    public void requestElement( final MetaProvider provider, final Delivery delivery )
    {
        // Outside the grace window a request is queued. Inside it the cached element is delivered
        // directly, and when getElement throws the request is queued anyway, which queueRequest
        // ignores while one is pending.
        if( shouldRefresh() )
        {
            final String message = "Request element " + reference.getElement();
            log.trace(message);
            queueRequest( provider, delivery );
        }
        else if( delivery != null )
        {
            try
            {
                delivery.deliver( getElement() );
            }
            catch( final ConnectionError | FlaggedException exception )
            {
                queueRequest( provider, delivery );
            }

        }
    }

    public final ClientContext getContext()
    {
        return context;
    }


    //==========================================================================
    private synchronized void queueRequest( final MetaProvider provider, final Delivery delivery )
    {
        // While a request is pending a new one is dropped, including its delivery; only the first
        // caller's delivery goes to the provider.
        if( !pending )
        {
            pending = true;
            // This item is passed as the ElementListener, so the answer returns through
            // elementArrived, elementUpdated or errorOccurred.
            provider.requestMetaWithCallback( delivery, reference, this );
        }
    }

    
    //==========================================================================
    private synchronized void getItemPath()
    {
        // Clears the pending flag and wakes waiters; used after update, arrival and error callbacks.
        pending = false;
        this.notifyAll();
    }


    //==========================================================================
    @Override
    public final void elementUpdated( final Element entity )
    {
        // Only the first element or one with a higher version is applied, and its failure is
        // cleared first; older or equal versions are ignored, but the pending flag is still reset
        // below.
        if( element == null || entity.getVersion() > element.getVersion())
            try
            {
                failure = null;
                onElementEvent( entity, ElementEvent.GENERAL, null );
            }catch( final ClassCastException exception )
            {
                log.warn( entity.getOwner() + ", " + element + ", " 
                    + reference.getElement() + ", " + entity.getUser()
                    + ", " + entity.getNodeKey(), exception  );
            }
        getItemPath();
    }

    //==========================================================================
    @Override
    public final void elementArrived( final Element entity )
    {
        elementUpdated( entity );
        // elementUpdated has already reset the pending flag; this call repeats the reset and the
        // wake-up.
        getItemPath();
    }

    //==========================================================================
    @Override
    public final void errorOccurred( final ElementException e )
    {
        // An error is recorded only when no element is held, or when the error is a deletion;
        // other errors on a loaded item only reset the pending flag.
        if( element == null )
        {
            onElementEvent( null, e.getErrorState(), e );
        }
        else if( e instanceof ElementDeletedException )
        {
            onElementEvent( null, e.getErrorState(), e );
        }
        getItemPath();
    }
    
    public void invalidate()
    {        
        // Resets the throttle so the next requestElement queues a request, asks the session
        // listener to filter this element under the descriptor, and requests the metadata directly
        // from the model store, bypassing the pending flag.
        lastRefresh = -4000;
        context.getBackend().getSessionListener().filterNeeded( getDescriptor(),
            Collections.singleton( reference.getElement() ), null, null );
        context.getBackend().getModelStore().requestMetaWithCallback( null, reference, this );
    }

    @Override
    public String toString()
    {
        String text;

        // When the element cannot be obtained, the text falls back to the element key and the
        // exception.
        try
        {
            text = getElement().toString();
        }
        catch( FlaggedException ex )
        {
            text = reference.getElement() + ": " + ex;
        }

        return text;
    }
}
