/*
 * Asynchronous publish-subscribe hub. post enqueues an Event and returns at once, and a daemon
 * thread started in the constructor delivers it to the listeners registered for its type.
 * postEvent and dispatch forward to post, while subscribe and addListener forward to register.
 */
package app.event2;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class EventManager {

	final LinkedBlockingQueue<Event> eventQueue = new LinkedBlockingQueue<Event>();
	final Map<EventType, List<EventListener>> listeners = new ConcurrentHashMap<EventType, List<EventListener>>();

	private final Thread dispatchThread;

	public EventManager() {
		// Every EventType gets an empty list up front, so listeners.get never returns null for a
		// defined type.
		for( EventType type : EventType.values() ) {
			this.listeners.put( type , new CopyOnWriteArrayList<EventListener>() );
		}
		this.dispatchThread = new Thread( new EventDispatchLoop( this ) );
		this.dispatchThread.setName( "Android Event Manager" );			
		// As a daemon, the dispatch thread does not keep the JVM alive.
		this.dispatchThread.setDaemon( true );
		this.dispatchThread.start();			
	}

	public final void post( final EventType type, final Object data ) {
		this.eventQueue.add( new Event( this, type, data ) );
	}

	public final void register( final EventListener listener , final EnumSet<EventType> types ) {
		for( EventType type : types ) {
			// A listener already present for a type is skipped, so it is called once per event of
			// that type.
			if( !this.listeners.get( type ).contains( listener ) ) {
				this.listeners.get( type ).add( listener );
			}
		}
	}

	public final void unregister(final EventListener listener , final EnumSet<EventType> types ) {
		for( EventType type : types ) {
			// Removing a listener that is not registered leaves the list unchanged.
			this.listeners.get( type ).remove( listener );
		}
	}

	public final void postEvent( final EventType type, final Object data ) {
		post( type, data );
	}

	public final void dispatch( final EventType type, final Object data ) {
		post( type, data );
	}

	public final void subscribe( final EventListener listener , final EnumSet<EventType> types ) {
		register( listener, types );
	}

	public final void addListener( final EventListener listener , final EnumSet<EventType> types ) {
		register( listener, types );
	}
}
