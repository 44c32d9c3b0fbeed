package app.callback;

import app.access.ElementEvent;

import torrent.Torrent;

/**
 * EventBroadcaster implements this too, so a broadcaster can itself be registered as a listener.
 */
public interface EventListener {
    /**
     * An event has happened on an entity that this listener was watching
     *
     * @param elem        the entity
     * @param event       the kind of event
     * @param eventObject possibly event specific metadata about the event
     */
    void dispatchEvent(Torrent elem, ElementEvent event, Object eventObject);
}
