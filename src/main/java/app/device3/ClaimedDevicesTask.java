/*
 * Rebuilds the set of claimed devices from the account's devices node and keeps the local
 * discovery engine in step with whether any device is claimed. A run reads the shares. If
 * discovery is not running, it starts an engine and returns early. Otherwise it creates or updates
 * a Device2 for each share, marks it online, restarts its delayed notifier thread and stores the
 * new map. With no claimed devices the engine is stopped. The finally block folds repeated
 * requests together: a request made during the run reruns the task, otherwise a claimed state
 * triggers a local refresh.
 */
package app.device3;

import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceState;
import com.lanladex.roof.capabilities.IAuthenticationProvider;
import account.AccountSession;
import app.error.FlaggedException;
import device.DeviceInfo2;
import pool.TaskExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

final class ClaimedDevicesTask implements Runnable
{
    final DiscoveryManager2 manager;

    ClaimedDevicesTask(DiscoveryManager2 manager) {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        try
        {

            // Cleared first, so any updateClaimedDevices call made while this run works sets it
            // again and the finally block reruns the task.
            manager.notifiedClaimed.set(false);

            Map<DeviceId, Device2> remoteDevices = new HashMap<DeviceId, Device2>();

            AccountSession devicesShare;
            try
            {

                // If the devices node cannot be obtained, the run treats it as no claimed devices
                // and stops discovery. The finally block still runs, and with devicesClaimed false
                // it refreshes nothing unless a new request came in.
                devicesShare = manager.context.getDevicesNode();

            } catch (FlaggedException e) {
                manager.devicesClaimed = false;
                manager.stopDiscoveryManager();

                return;
            }

            devicesShare.getChild(0);

            List<DeviceInfo2> claimedDevices = devicesShare.getShares();

            // refresh and the finally block below both read devicesClaimed; an empty share list
            // sets it false.
            manager.devicesClaimed = (claimedDevices.size() > 0);


            if (manager.devicesClaimed)
            {
                // When discovery is not running, this run only starts the engine and returns. The
                // device list is built by the next run, which ClaimedDevicesUpdateTrigger starts
                // after DEFAULT_TIMEOUT_MS (5000 ms).
                if (!manager.discoveryRunning)
                {
                    if (!manager.discoveryRunning)
                    {
                        DiscoveryManager2.LOG.debug("");

                        if (manager.discoveryManager != null)
                        {
                            if (manager.discoveryManager.isRunning())
                            {
                                try
                                {
                                    // Wait for the running discovery manager
                                    // to stop before starting another.
                                    manager.discoveryManager.shutdown().get();
                                }
                                catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }catch (ExecutionException e) {
                                    // ignore
                                }
                            }
                        }

                        try
                        {

                            // discoveryRunning is set only after the client is added. A
                            // NullPointerException in these steps leaves it false and the engine
                            // reference null, so the next run tries again. On an
                            // UnsatisfiedLinkError only a warning is logged.
                            manager.discoveryManager = manager.platform.createDiscoveryManager();

                            manager.discoveryManager.addClient(manager);

                            manager.discoveryRunning = true;

                            TaskExecutor.instance.submitAfter(DiscoveryManager2.DEFAULT_TIMEOUT_MS,
                                    new ClaimedDevicesUpdateTrigger(manager));
                        } catch (NullPointerException ne) {
                            DiscoveryManager2.LOG.error("failed to add discovery client", ne);

                            manager.discoveryManager = null;
                        }
                        catch (UnsatisfiedLinkError e) {
                            DiscoveryManager2.LOG.warn("could not initialize discovery manager", e);
                        }

                    }

                    // The finally block still runs after this return; with devicesClaimed true it
                    // calls refresh unless another request arrived.
                    return;
                }

                IAuthenticationProvider authProvider;
                {
                    authProvider = devicesShare.getAuthProvider();
                }

                for (DeviceInfo2 deviceConfig : claimedDevices)
                {

                    // A known id keeps its Device2 object and gets the new config and a fresh
                    // authentication; an unknown id gets a new Device2 from the manager's factory
                    // method.
                    Device2 device2 = manager.getStorage().getDevice(deviceConfig.getDeviceId());

                    if (device2 == null)
                    {
                        device2 = manager.createDevice(deviceConfig, authProvider);

                        DiscoveryManager2.LOG.debug("created roofdevice  " + device2.getDeviceUri() + " id:"
                                + device2.getDeviceId());

                        device2.setInitialized(true);

                    } else

                    {
                        device2.setConfig(deviceConfig);
                        device2.setInitialized(true);

                        device2.authenticate(authProvider);
                    }

                    // Every device in the share list is set ONLINE here, whether or not it is
                    // reachable locally.
                    device2.setStatus(DeviceState.ONLINE);

                    {
                        {
                            // Replace any pending delayed notification for this device.
                            Thread thread = manager.threadsByDevice.get(device2.getDeviceId());
                            if (thread != null)
                            {
                                thread.interrupt();
                            }

                            // The new notifier sleeps 91000 ms and then fires a GENERAL event;
                            // interrupting the previous one makes it return without firing. Being
                            // a daemon it does not keep the JVM alive, and it is tracked so the
                            // next update can cancel it.
                            Thread  notifierThread = new Thread(new DeviceNotifierTask(manager,device2),
                                    "notify device " + device2.hashCode());

                            notifierThread.setDaemon(true);

                            notifierThread.start();

                            manager.threadsByDevice.put(device2.getDeviceId(), notifierThread);
                        }
                    }

                    remoteDevices.put(device2.getDeviceId(), device2);

                }


                // The store is replaced with exactly the devices claimed in this run, so stored
                // devices missing from the share list are dropped.
                manager.getStorage().setDevices(remoteDevices);

                {

                    manager.registerSelfListener();


                }

            }
            else
            {
                // stopDiscoveryManager acts only while discoveryRunning is true.
                manager.stopDiscoveryManager();
            }


        } catch (FlaggedException e) {
            // A FlaggedException from reading shares or building devices is logged, and the
            // finally block still decides on a rerun or refresh.
            DiscoveryManager2.LOG.error("Could not update claimed devices.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Cleared before notifiedClaimed is checked, so a request arriving now either submits
            // its own task or is seen here; updateClaimedDevices submits a fresh
            // ClaimedDevicesTask.
            manager.updatingClaimed.set(false);

            if (manager.notifiedClaimed.get())
            {
                manager.updateClaimedDevices();
            }
            else if (manager.devicesClaimed)
            {

                DiscoveryManager2.LOG.debug("");

                manager.refresh();
            }
        }
    }
}
