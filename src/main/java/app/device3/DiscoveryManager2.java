/*
 * Coordinates claimed-device and local-device updates with a discovery engine.
 * updateClaimedDevices and refresh each fold repeated requests together with a pair of atomic
 * flags. The notified flag marks that a run is wanted, the updating flag marks that one is queued
 * or running, and the task rechecks notified in its finally block. Many calls during a run
 * therefore cause one more run rather than many. setConnected likewise schedules at most one
 * pending ConnectionChangeTask. The tasks read and write this class's package-visible fields
 * directly.
 */
package app.device3;

import com.lanladex.device.DeviceId;
import app.session.SessionManager;
import keystore.ItemStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;
import session3.UserSession;
import sys.WeakListenerSet;
import sysinfo.SystemInfo;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiscoveryManager2 extends AbstractDiscoveryClient
{

    static final Logger LOG = LoggerFactory.getLogger(DiscoveryManager2.class);

    /**
     * Delay in ms, used both for the connection-change task and for rerunning the claimed update
     * after discovery starts.
     */
    static final Long DEFAULT_TIMEOUT_MS = 5 * 1000L;
    private final UserSession settings;

    /**
     * Starts true, so the first claimed update builds devices instead of starting an engine.
     * stopDiscoveryManager sets it false, and ClaimedDevicesTask sets it true after creating a new
     * engine.
     */
    volatile boolean discoveryRunning;


    private Future<?> localUpdateFuture;
    private Future<?> claimedUpdateFuture;

    final AtomicBoolean notifiedLocal = new AtomicBoolean(false);

    final AtomicBoolean updatingLocal = new AtomicBoolean(false);

    final AtomicBoolean notifiedClaimed = new AtomicBoolean(false);

    final AtomicBoolean updatingClaimed = new AtomicBoolean(false);

    final AtomicBoolean restartScheduled = new AtomicBoolean(false);

    /**
     * Maps each device id to its pending notifier thread, so a newer update can interrupt the
     * older one.
     */
    final Map<DeviceId, Thread> threadsByDevice = new WeakHashMap<DeviceId, Thread>();

    /**
     * Written under this object's lock in setConnected, and read without it by isReady and
     * ConnectionChangeTask.
     */
    boolean connected = true;

    boolean devicesClaimed = false;
    
    final WeakListenerSet<DeviceStateListener> connectionListeners;

    public DiscoveryManager2(RoofService roofService, ItemStore storage, UserSession settings,
            ClientFactory clientFactory)
    {
        super(roofService, storage, clientFactory);
        this.settings = settings;

        discoveryRunning = true;

        connectionListeners = new WeakListenerSet<DeviceStateListener>();
        LOG.info("discovery manager initialized");
    }

    public final Future<?> updateClaimedDevices()
    {
        LOG.debug("updateClaimedDevices();  notifiedClaimed:" + notifiedClaimed.get()
                + " updatingClaimed:" + updatingClaimed.get());

        notifiedClaimed.set(true);
        // Example: while a run is in progress updatingClaimed is true, so three more calls only
        // set notifiedClaimed and return the current future. The running task sees the flag in its
        // finally block and submits one new run.
        if (!updatingClaimed.getAndSet(true)) {
            claimedUpdateFuture = executor.submit(new ClaimedDevicesTask(this));

        }

        return claimedUpdateFuture;
    }

        
    @Override
    public final Future<?> refresh()
    {
        LOG.debug("updateLocalDevicesAsync(); discoveryManager==null:" + (discoveryManager == null)
                + " discoveryRunning:" + discoveryRunning + " devicesClaimed:" + devicesClaimed
                + " notifiedLocal:" + notifiedLocal.get() + " updatingLocal:" + updatingLocal.get());

        // Local updates run only with a running engine, discoveryRunning set and at least one
        // claimed device. Otherwise the last future is returned, which is null if none was ever
        // submitted.
        if (discoveryManager != null && discoveryManager.isRunning() && discoveryRunning
                && devicesClaimed)
        {

            boolean networkAvailable = true;

            SystemInfo platformInfo = SessionManager.getStatusProvider().getStatusInfo()
                    .getService(SystemInfo.class);
            if (platformInfo != null)
            {
                long uptime = platformInfo.getUptime();
                // A negative uptime from the platform's SystemInfo counts as no network and skips
                // the update; a missing SystemInfo counts as available.
                if (uptime < 0)
                {
                    networkAvailable = false;
                }
            }

            if (networkAvailable)
            {

                notifiedLocal.set(true);
                if (!updatingLocal.getAndSet(true)) {
                    localUpdateFuture = executor.submit(new LocalDevicesTask(this));

                }
            }
        }

        return localUpdateFuture;
    }

                    

    /**
     * Asks the engine to shut down without waiting and marks discovery stopped; further calls do
     * nothing until discovery runs again.
     */
    final void stopDiscoveryManager()
    {
        if (discoveryRunning)
        {
            LOG.debug("");

            discoveryManager.shutdown();

            discoveryRunning = false;
        }
    }

    public final boolean isReady()
    {
        // Not ready while a connection change is pending, even when connected.
        return connected && !restartScheduled.get();
    }

    public final boolean isConnected()
    {
        return connected;
    }

    public final synchronized void setConnected(boolean connected)
    {
        LOG.debug("AndroidDiscoveryService connected: " + connected);

        this.connected = connected;

        // Only the first change in a burst schedules the task. The task reads connected when it
        // runs, so the last value set within the 5 s delay wins.
        if (!restartScheduled.getAndSet(true))
        {
            TaskExecutor.instance.submitAfter(DEFAULT_TIMEOUT_MS, new ConnectionChangeTask(this));
        }
    }

    public final void addConnectionListener(DeviceStateListener listener)
    {
        LOG.debug("add connection listener: " + listener);

        connectionListeners.add(listener);
    }

    @Override
    public final void dispose()
    {
        // Discovery is stopped before the executor, so no new engine work begins from this call.
        stopDiscoveryManager();

        executor.shutdownNow();
    }

    @Override
    public final TaskExecutor getScheduler()
    {

        return settings.getSecurityInfo();
    }

}
