/*
 * Shutdown hook that stops a manager's discovery engine; ConnectionChangeTask adds it once per
 * manager.
 */
package app.device3;

import async.Stoppable;

final class DiscoveryStopListener implements Stoppable
{

    final DiscoveryManager2 manager;

    DiscoveryStopListener(DiscoveryManager2 manager) {
        this.manager = manager;

    }

    @Override
    public final void stop()
    {
        manager.stopDiscoveryManager();
    }
}
