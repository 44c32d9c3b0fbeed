/*
 * Listener added to each device that ScheduledDiscoveryManager creates. The first event from a
 * Device2 that reports ready removes this listener and calls the manager's registerSelfListener.
 * Events from other sources, or from devices not yet ready, are ignored.
 */
package app.device3;

import app.access.ElementEvent;
import app.callback.EventListener;
import torrent.Torrent;

final class ClaimedStateListener implements EventListener {

    final ScheduledDiscoveryManager manager;

    ClaimedStateListener(ScheduledDiscoveryManager manager) {
        this.manager = manager;

    }

    @Override
    public final void dispatchEvent(Torrent source, ElementEvent event, Object arg)
    {
        if (source instanceof Device2)
        {
            if (((Device2) source).isReady())
            {
                source.removeListener(this);

                manager.registerSelfListener();
            }

        }

    }

}
