package events2;

/**
 * Told of each element event that the event manager dispatches.
 */
public interface EventCallback {

	void onEvent(ElementEvent event);
}
