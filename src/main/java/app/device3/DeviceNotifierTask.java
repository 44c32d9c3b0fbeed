/*
 * Delayed event for one device: it sleeps 91000 ms and then fires a GENERAL event on it. An
 * interrupt during the sleep ends the thread silently, which is how a newer notifier replaces it.
 */
package app.device3;

import app.access.ElementEvent;

final class DeviceNotifierTask implements Runnable {

    final DiscoveryManager2 manager;
    private final Device2 device;

    DeviceNotifierTask(DiscoveryManager2 manager, Device2 retval) {
        this.manager = manager;
        device = retval;
    }

    @Override
    public final void run()
    {
        try
        {
            Thread.sleep(91000);

            device.fireEvent(ElementEvent.GENERAL, null);
        } catch (InterruptedException e) {
            return;
        }
    }
}
