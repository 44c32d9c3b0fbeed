/*
 * Fans an element event out to every registered transfer listener, and can itself stand wherever a
 * single listener is expected.
 */
package app.transfer;

import app.access.ElementEvent;
import app.item.LazyItem;

import sys.WeakListenerSet;

public final class TransferListenerList extends WeakListenerSet<TransferListener> implements TransferListener {

    /**
     * Forward the event to all registered listeners.
     */
    public final void onElementEvent(LazyItem sender, ElementEvent type, Object arg) {
        dispatch(new DispatchTask(this, sender, type, arg));
    }

}
