/*
 * Matches each claimed device against the local discovery engine and sets or clears its local
 * address. For each share found in storage, a device the engine reports gets the first IP of its
 * host, and any other device has its local address cleared unless it already has one. Each
 * processed device then fires a DEVICE_STATE event and gets a fresh delayed notifier thread. The
 * run clears notifiedLocal at the start. In its finally block it clears updatingLocal and calls
 * refresh again if another request came in.
 */
package app.device3;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.discovery.Device;
import com.lanladex.roof.exception.RoofException;
import account.AccountSession;
import app.access.ElementEvent;
import app.error.FlaggedException;
import device.DeviceInfo2;

import java.util.List;

final class LocalDevicesTask implements Runnable
{

    final DiscoveryManager2 manager;

    LocalDevicesTask(DiscoveryManager2 manager) {
        this.manager = manager;
    }



    @Override
    public final void run()
    {
        try
        {
            try
            {
                DiscoveryManager2.LOG.debug("");

                // Cleared first, so a refresh call made during this run is seen by the finally
                // block.
                manager.notifiedLocal.set(false);


                AccountSession devicesShare;
                try
                {
                    devicesShare = manager.context.getDevicesNode();

                } catch (FlaggedException e) {

                    // Returning here still runs the outer finally, which clears updatingLocal.
                    return;
                }

                devicesShare.getChild(0);


                List<DeviceInfo2> claimedDevices = devicesShare.getShares();

                // The engine's device list is fetched lazily, at most once per run, and only if
                // hasDevice reports some claimed device.
                Device[] devices = null;

                for (DeviceInfo2 deviceConfig : claimedDevices)
                {
                    DeviceId deviceId = deviceConfig.getDeviceId();

                    Device2 device2 = manager.getStorage().getDevice(deviceId);
                    // A claimed device missing from storage is skipped; the devices after it
                    // are still processed this run.
                    if (device2 == null)
                    {

                        DiscoveryManager2.LOG.warn("could not find claimed device in item model: "
                                        + deviceConfig.getDeviceName());

                        continue;
                    }

                    // If the host lookup below fails, this starting value stands: a device with an
                    // older address keeps it, and one without stays remote.
                    boolean deviceIsLocal = device2.hasLocalAddress();

                    if (manager.discoveryManager.hasDevice(deviceId))
                    {
                        if (devices == null)
                        {
                            devices = manager.discoveryManager.listDevices();
                        }

                        for (Device device : devices)
                        {
                            if (device.getDeviceId().equals(deviceId))
                            {
                                DiscoveryManager2.LOG.info("discovered a claimed device: " + device.getName() + " "
                                        + deviceId);

                                try
                                {
                                    device2.setLocalAddress(manager.discoveryManager
                                            .getHost(device).getHostIPs()[0]);

                                    deviceIsLocal = true;

                                } catch (RoofException e) {

                                    DiscoveryManager2.LOG.error("could not add local connection to claimed device: "
                                            + device.getDeviceId() + " (" + device.getName() + ").",
                                            e);
                                }

                                // Only the first engine entry with the matching id is used.
                                break;

                            }

                        }

                    }

                    // reset in case claimed IP addresses have changed. But do
                    // not touch
                    // if already updated by discovery of local network
                    if (!deviceIsLocal)
                    {
                        DiscoveryManager2.LOG.debug("no local device found for: " + device2.getName() + " "
                                + device2.getDeviceId() + ". setting to remote access.");

                        device2.setLocalAddress(null);

                    }

                    // Fired for every processed device, whether or not its address changed.
                    device2.fireEvent(ElementEvent.DEVICE_STATE, null);

                    // Same replacement as in ClaimedDevicesTask: the old notifier is interrupted
                    // and a new one waits 91000 ms before its GENERAL event.
                    Thread thread = manager.threadsByDevice.get(device2.getDeviceId());
                    if (thread != null)
                    {
                        thread.interrupt();
                    }

                    thread = new Thread(new DeviceNotifierTask(manager, device2),
                            "notify device " + device2.hashCode());

                    thread.setDaemon(true);

                    thread.start();

                    manager.threadsByDevice.put(device2.getDeviceId(), thread);

                }

                manager.registerSelfListener();
            } catch (FlaggedException e) {

                // A FlaggedException ends the loop after the stack trace is printed, so devices
                // after the failing one are not processed in this run.
                e.printStackTrace();

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

        } finally {
            manager.updatingLocal.set(false);

            // A refresh requested during the run triggers one more run; refresh itself rechecks
            // the engine and claim conditions.
            if (manager.notifiedLocal.get())
            {
                manager.refresh();
            }
        }

    }
}
