package app.transfer;

import app.access.ElementEvent;
import app.item.LazyItem;

/**
 * Receives element events; arg may be null, as it is for transfer progress events.
 */
public interface TransferListener {

    /**
     * Notify that events occurred.
     * 
     * @param sender of the notification.
     * @param type the type of the notification.
     * @param arg an optional argument
     */
    void onElementEvent(LazyItem sender, ElementEvent type, Object arg);

}
