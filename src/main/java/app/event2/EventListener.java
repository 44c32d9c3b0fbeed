/*
 * Callback run on the dispatch thread, not the thread that posted.
 */
package app.event2;

public interface EventListener {
   
   void onEvent( final EventType type, final Object data );

}
