package app.events3;

/**
 * Registered with the event manager for an event type.
 */
public interface EventHandler {
}
