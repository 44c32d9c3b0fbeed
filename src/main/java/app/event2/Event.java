/*
 * Pairs a posted type and its payload with the owning manager, for queueing.
 */
package app.event2;

final class Event {
	
	final EventManager manager;
	public EventType type;
	public Object data;
	
	public Event( final EventManager manager, final EventType type, final Object data ) {
		this.manager = manager;
		this.type = type;
		this.data = data;
	}

}
