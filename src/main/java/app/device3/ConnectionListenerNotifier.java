/*
 * Sink used to dispatch over a manager's connection listener set: each element is cast to
 * DeviceStateListener, logged and told its state changed.
 */
package app.device3;

import sys.Sink;

final class ConnectionListenerNotifier implements Sink
    {
        final DiscoveryManager2 manager;

        ConnectionListenerNotifier(DiscoveryManager2 manager) {
            this.manager = manager;

        }

        @Override
        public final void accept(Object arg0)
        {
            DeviceStateListener listener = (DeviceStateListener) arg0;
            
            DiscoveryManager2.LOG.debug("notifying connection listener: " + listener);

            listener.onStateChanged();
        }
    }
