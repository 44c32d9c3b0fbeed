package app.callback;

import app.access.ElementEvent;

import sys.WeakListenerSet;

import torrent.Torrent;

/**
 * An event broadcaster that broadcasts events on a torrent to a list a listeners
 */
public final class EventBroadcaster extends WeakListenerSet<EventListener>
    implements EventListener {

    @Override
    public final void dispatchEvent(Torrent elem,
                                   ElementEvent event,
                                   Object eventObject) {
        // Packs the arguments into one EventDelivery sink and passes it to the inherited dispatch.
        dispatch(new EventDelivery(this, elem, event, eventObject));
    }

    public final void addListener(EventListener listener) {
        add(listener);
    }

    public final void addListenerWeak(EventListener listener) {
        add(listener);
    }

    public final void removeListener(EventListener listener) {
        remove(listener);
    }

    /** Makes the listener the only one. */
    public final void setListener(EventListener listener) {
        clear();
        add(listener);
    }
}
