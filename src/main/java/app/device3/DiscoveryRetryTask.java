/*
 * Delayed retry: registers the manager as a devices-node listener and queues a device list
 * refresh. If the node is unavailable, nothing is queued.
 */
package app.device3;

import app.error.FlaggedException;

final class DiscoveryRetryTask implements Runnable {
    final ScheduledDiscoveryManager manager;

    DiscoveryRetryTask(ScheduledDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            manager.context.getDevicesNode().getListeners().add(manager);

            manager.refreshDevices();
        } catch (FlaggedException e) {
            // ignored
        }
    }
}
