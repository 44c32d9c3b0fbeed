package app.device3;

import sys.Sink;

/**
 * Sink handed to a listener set; each element it receives is cast to ConnectionAction and
 * executed.
 */
final class DiscoveryListenerNotifier implements Sink
    {
        final AbstractDiscoveryClient manager;

        DiscoveryListenerNotifier(AbstractDiscoveryClient manager) {
            this.manager = manager;

        }

        @Override
        public final void accept(Object action)
        {
            ConnectionAction listener = (ConnectionAction) action;
            
            AbstractDiscoveryClient.LOG.debug("notifying discovery listener: " + listener);
            listener.execute();
        }
    }
