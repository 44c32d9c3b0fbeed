/*
 * Syncs the device store with the account's claimed-device list, then polls the state of devices
 * reachable only remotely. Under the registry lock, each share reuses or creates a Device2.
 * Devices no longer claimed are kept only while they have a local address, and they lose their
 * initialized flag; the store is then replaced with the result. Outside the lock it collects
 * initialized devices with no local address, requests their states, waits up to 30 s and applies
 * them by position. Finally registerSelfListener is called; a FlaggedException from the devices
 * node ends the run before that.
 */
package app.device3;

import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceState;
import com.lanladex.device.StatesResult;
import com.lanladex.roof.capabilities.IAuthenticationProvider;
import app.error.FlaggedException;
import device.DeviceInfo2;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

final class DeviceListRefreshTask implements Runnable
{

    final ScheduledDiscoveryManager manager;

    DeviceListRefreshTask(ScheduledDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        try
        {
            ScheduledDiscoveryManager.LOG.debug("");

            List<DeviceInfo2> devices = manager.context.getDevicesNode().getShares();

            IAuthenticationProvider authProvider = manager.context.getDevicesNode().getAuthProvider();

            // DeviceScanTask and DeviceStatusPollTask take the same lock, so this read, merge and
            // replace of the store is not interleaved with theirs.
            synchronized (manager.deviceRegistry.getLock())
            {
                final Map<DeviceId, Device2> remoteDevices = new HashMap<DeviceId, Device2>();

                for (DeviceInfo2 deviceConfig : devices)
                {

                    final DeviceId deviceId = deviceConfig.getDeviceId();
                    Device2 device2 = manager.getStorage().getDevice(deviceId);
                    if (device2 == null)
                    {
                        device2 = manager.createDevice(deviceConfig, authProvider);

                        device2.setInitialized(true);
                    }
                    else
                    {
                        // An initialized device is left as it is. Only one marked uninitialized,
                        // such as a device that lost its claim earlier, gets the new config and
                        // authentication again.
                        if (!device2.isInitialized())
                        {
                            device2.setConfig(deviceConfig);
                            device2.setInitialized(true);

                            device2.authenticate(authProvider);
                        }
                    }

                    remoteDevices.put(deviceId, device2);

                }


                // devices that are no longer claimed are only kept while they
                // have a local connection
                for (Device2 device2 : manager.getStorage().listDevices())
                {
                    final DeviceId deviceId = device2.getDeviceId();
                    // Example: the store holds A (local) and B (remote only), and the shares list
                    // only C. C is created, A is kept and marked uninitialized, and B is dropped
                    // because it has no local address.
                    if (!remoteDevices.containsKey(deviceId) && device2.hasLocalAddress())
                    {
                        remoteDevices.put(deviceId, device2);

                        if (device2.isInitialized())
                        {
                            ScheduledDiscoveryManager.LOG.info("device " + device2 + " is no longer claimed, id: " + deviceId);
                            device2.setInitialized(false);
                        }
                    }
                }

                manager.getStorage().setDevices(remoteDevices);
            }


            {
                try
                {
                    // Only initialized devices without a local address are polled; locally
                    // reachable ones are skipped.
                    final List<DeviceId> paired = new ArrayList<DeviceId>();

                    synchronized (manager.deviceRegistry.getLock())
                    {
                        for (Device2 device : manager.getStorage().listDevices())
                        {
                            if (device.isInitialized() && !device.hasLocalAddress())
                            {
                                paired.add(device.getConfig().getDeviceId());
                            }
                        }
                    }

                    if (paired.size() > 0)
                    {
                        StatesResult future = new StatesResult();
                        manager.context.getFactory().sendDeviceIds(future,
                                paired.toArray(new DeviceId[paired.size()]));

                        // Waits up to 30000 ms. A TimeoutException, like the I/O and remote errors
                        // below, is logged as a warning and no states are applied.
                        future.await(30000);

                        DeviceState[] states = future.signal();

                        // states[i] is applied to the device with id paired.get(i), so the reply
                        // is read in request order; a device removed from storage meanwhile is
                        // skipped.
                        for (int i = 0; i < states.length; i++)
                        {
                            Device2 device = manager.getStorage().getDevice(paired.get(i));
                            if (device != null)
                            {
                                device.setStatus(states[i]);
                            }
                        }
                    }

                } catch (ChainedIOException e) {
                    ScheduledDiscoveryManager.LOG.warn("could not update device status : " + e.getClass().getName()
                            + " " + e.getMessage());
                } catch (RemoteException e) {
                    ScheduledDiscoveryManager.LOG.warn("could not update device status: " + e.getClass().getName()
                            + " " + e.getMessage());
                } catch (TimeoutException e) {
                    ScheduledDiscoveryManager.LOG.warn("could not update device status: " + e.getClass().getName()
                            + " " + e.getMessage());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // Reached after the status step even when that step failed.
            manager.registerSelfListener();

        } catch (FlaggedException e) {
            ScheduledDiscoveryManager.LOG.debug("");
        }
    }
}
