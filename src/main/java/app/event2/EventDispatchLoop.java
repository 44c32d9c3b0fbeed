/*
 * Runs endlessly on EventManager's daemon thread, taking each queued event and calling every
 * listener registered for its type, in list order.
 */
package app.event2;

import android.util.Log;

final class EventDispatchLoop implements Runnable {
	
	final EventManager manager;
	
	EventDispatchLoop( final EventManager manager ) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		while( true ) {
			try {
				final Event event = this.manager.eventQueue.take();
				for ( final EventListener listener : this.manager.listeners.get( event.type ) ) {
					listener.onEvent( event.type , event.data );
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (RuntimeException REx) {
				Log.w( "lanladex.EventManager", REx );
			}
		}
	}  

}
