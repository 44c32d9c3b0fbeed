/*
 * Merges the devices found by the local discovery engine into the store. Under the registry lock,
 * each discovered NAS device either updates its stored Device2 or becomes a new device built from
 * a minimal config. An update sets the name if the device is initialized and always sets the local
 * address. Other device types are ignored. Initialized devices that were not found stay with their
 * local address cleared. The store is replaced with the merged map, so uninitialized devices that
 * were not found are dropped. Nothing happens while no engine exists.
 */
package app.device3;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.discovery.Device;
import com.lanladex.roof.discovery.Host;
import com.lanladex.roof.exception.RoofException;
import app.error.FlaggedException;
import device.DeviceInfo2;
import device.DeviceType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

final class DeviceScanTask implements Runnable
{
    final ScheduledDiscoveryManager manager;

    DeviceScanTask(ScheduledDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        try
        {
            if (manager.discoveryManager != null)
            {
                ScheduledDiscoveryManager.LOG.debug("");

                synchronized (manager.deviceRegistry.getLock())
                {
                    final Device[] discoveredDevices = manager.discoveryManager.listDevices();

                    final Map<DeviceId, Device2> updatedDevices = new HashMap<DeviceId, Device2>();

                    for (Device device : discoveredDevices)
                    {

                        try
                        {
                            // An error for one entry is logged and that entry is not added in this
                            // loop; the scan carries on with the next entry.
                            if (device.getType() == DeviceType.NAS)
                            {

                                final DeviceId deviceId = device.getDeviceId();

                                final Device2 device2 = manager.getStorage().getDevice(deviceId);
                                if (device2 != null)
                                {
                                    if (device2.isInitialized())
                                    {
                                        device2.applySettings(device.getName(), null, null, null);

                                    }

                                    // The first IP of the engine's host entry becomes the local
                                    // address.
                                    device2.setLocalAddress(manager.discoveryManager.getHost(
                                            device).getHostIPs()[0]);

                                    updatedDevices.put(deviceId, device2);

                                }
                                else
                                {
                                    final Host host = manager.discoveryManager.getHost(device);
                                    DeviceInfo2 config = new DeviceInfo2(deviceId);
                                    config.setType(device.getType());
                                    config.setDeviceName(device.getName());

                                    // Created with a null auth provider, from a config that holds
                                    // only the id, type and name.
                                    Device2 newDevice = manager.createDevice(config, null);
                                    newDevice.setLocalAddress(host.getHostIPs()[0]);
                                    updatedDevices.put(deviceId, newDevice);

                                }
                            }

                        } catch (FlaggedException e) {
                            ScheduledDiscoveryManager.LOG.warn("", e);
                        } catch (TimeoutException e) {
                            ScheduledDiscoveryManager.LOG.warn("", e);
                        } catch (RoofException e) {
                            ScheduledDiscoveryManager.LOG.warn("", e);
                        }
                    }

                    // claimed devices that were not found locally lose their
                    // local connection but stay in the model
                    for (Device2 device2 : manager.getStorage().listDevices())
                    {
                        final DeviceId deviceId = device2.getDeviceId();
                        // Example: the store has A initialized and B uninitialized, and the scan
                        // finds only C. C is added, A stays with its local address cleared, and B
                        // is dropped.
                        if (!updatedDevices.containsKey(deviceId) && device2.isInitialized())
                        {
                            updatedDevices.put(deviceId, device2);
                            device2.setLocalAddress(null);
                        }
                    }

                    manager.getStorage().setDevices(updatedDevices);
                }

                // Called after the lock is released.
                manager.registerSelfListener();
            }
        } catch (InterruptedException e) {
            // An interrupt, for example from shutdownNow on the scheduler, ends the scan without
            // replacing the store if it comes before setDevices.
            return;
        }
    }
}
