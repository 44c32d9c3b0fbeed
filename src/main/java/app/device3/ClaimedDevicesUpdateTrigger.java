/*
 * A delayed runnable that reruns the claimed-device update once a newly started discovery engine
 * has had time to come up.
 */
package app.device3;

final class ClaimedDevicesUpdateTrigger implements Runnable {
    final DiscoveryManager2 manager;

    ClaimedDevicesUpdateTrigger(DiscoveryManager2 manager) {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        manager.updateClaimedDevices();
    }
}
