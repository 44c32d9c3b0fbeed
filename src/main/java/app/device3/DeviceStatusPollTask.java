/*
 * Polls the state of devices reachable only remotely; ScheduledDiscoveryManager schedules it every
 * 60 s. It snapshots the ids of initialized devices with no local address under the registry lock.
 * It then sends them in one request outside the lock, waits up to 30 s and sets each returned
 * state on the device at the matching position. I/O, remote and timeout errors are logged as
 * warnings, and the states stay as they were.
 */
package app.device3;

import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceState;
import com.lanladex.device.StatesResult;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

final class DeviceStatusPollTask implements Runnable {
    final ScheduledDiscoveryManager manager;

    DeviceStatusPollTask(ScheduledDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        try
        {
            final List<DeviceId> paired = new ArrayList<DeviceId>();

            // The lock is held only while the id list is built, so the network wait does not block
            // scans and list refreshes.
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

            // With no remote-only devices, no request is sent.
            if (paired.size() > 0)
            {
                StatesResult future = new StatesResult();
                manager.context.getFactory().sendDeviceIds(future,
                        paired.toArray(new DeviceId[paired.size()]));

                future.await(30000);

                DeviceState[] states = future.signal();

                // states[i] pairs with paired.get(i); a device removed from storage since the
                // snapshot is skipped.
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
            // Restoring the interrupt flag lets the executor thread see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
