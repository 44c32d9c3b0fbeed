/*
 * Delivers one event to the listeners of an EventBroadcaster: dispatchEvent packs the torrent,
 * event kind and metadata into a delivery and hands it to the set's dispatch, and accept forwards
 * them to the listener it receives.
 */
package app.callback;

import app.access.ElementEvent;

import sys.Sink;

import torrent.Torrent;

/**
 * Broadcasts event to listeners
 */
final class EventDelivery implements Sink {

    final EventBroadcaster owner;
    
    private final Torrent elem;
    private final ElementEvent event;
    private final Object eventObject;

    EventDelivery(EventBroadcaster owner, 
                  Torrent elem, 
                  ElementEvent event, 
                  Object eventObject) {
        this.owner = owner;
        
        this.elem = elem;
        this.event = event;
        this.eventObject = eventObject;
    }

    @Override
    public final void accept(Object o2) {
        EventListener listener = (EventListener) o2;
        listener.dispatchEvent(elem, event, eventObject);
    }
}
