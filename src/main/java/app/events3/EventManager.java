package app.events3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the registered event handlers per event type and logs fired events.
 */
public class EventManager {
	private static Logger logger = LoggerFactory.getLogger(EventManager.class);

	/**
	 * The events table
	 */
	private final Map<EventType, Map<EventHandler, Void>> handlers
    		= new HashMap<EventType, Map<EventHandler, Void>>();

	/**
	 * Fires an event of the given type, dropping empty handler references
	 * and filtering events whose source is a handler itself.
	 *
	 * @param type the type of the event
	 * @param data the event source
	 * @param args other optional event data
	 */
	public final void fire(final EventType type, final Object data, final Object... args) {
        // data must not be null. A String is used as the source label itself. Otherwise the
        // class's simple name is used, which is empty for anonymous classes and then only logged.
        String eventSrc = "";
        if (data instanceof String)
            eventSrc = (String) data;
        else if (data.getClass().getSimpleName().trim().equals(""))
            logger.warn("Event source for event '" + type.name() + "' is undefinded.");
        else
            eventSrc = data.getClass().getSimpleName();
		if (logger.isDebugEnabled()) {
			final String message = "EM firing: " + type.name() + " from " + eventSrc + "\n"
                    + "\t" + Arrays.deepToString(args);
			logger.debug(message);
		}

        // When no handlers are registered for the type, the event is logged and dropped.
        final Map<EventHandler, Void> handlers = this.handlers.get(type);
		if (handlers == null) {
            final String message = "No event handler for event '" + type.name()
                    + "' registered.";
            logger.debug(message);
            return;
        }
        // Iterates over a copy of the keys, so entries can be removed from the map inside the loop
        // without a ConcurrentModificationException.
        final ArrayList<EventHandler> listeners = new ArrayList<EventHandler>(
                handlers.keySet());
        for (EventHandler ref : listeners) {
            final EventHandler l = ref;
            if (l == null)
                handlers.remove(ref);
            else {
                // event issued by itself? filter event (cyclic event calls)
		        if (l == data)
			        logger.warn("cyclic event filtered: " + type.name()
                            + " from " + data.getClass().getSimpleName());
            }
        }
    }
}
