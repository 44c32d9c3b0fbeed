/*
 * Manager variant that runs all its queued work on one single-threaded scheduler, so scans, list
 * refreshes, retries and status polls run one at a time. It queues a local scan on construction,
 * and a status poll every 60 s after an initial 60 s delay. Devices-node events queue a list
 * refresh while an engine exists. Each device it creates gets a FileServer service and a
 * ClaimedStateListener. dispose removes it as a devices-node listener and stops the scheduler
 * before the base class disposes.
 */
package app.device3;

import com.lanladex.roof.capabilities.IAuthenticationProvider;
import app.access.ElementEvent;
import app.domain.DomainApplication;
import app.error.FlaggedException;
import app.item.LazyItem;
import app.transfer.TransferListener;
import device.DeviceInfo2;
import futures.FailedFutures;
import keystore.ItemStore;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ScheduledDiscoveryManager extends AbstractDiscoveryClient implements TransferListener
{
    private final ScheduledExecutorService scheduler;

    public ScheduledDiscoveryManager(RoofService roofService, ItemStore storage,
            ClientFactory clientFactory)
    {
        super(roofService, storage, clientFactory);

        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        // Must come after the scheduler is assigned, since it submits a DeviceScanTask to it.
        refresh();

        {
            scheduler.scheduleWithFixedDelay(new DeviceStatusPollTask(this), 60 * 1000, 60 * 1000,
                    TimeUnit.MILLISECONDS);
        }

        LOG.info("discovery manager initialized");
    }

    public final void scheduleRefresh()
    {
        // DiscoveryRetryTask runs 2200 ms later on the same scheduler thread.
        scheduler.schedule(new DiscoveryRetryTask(this), 2200L, TimeUnit.MILLISECONDS);
    }

    @Override
    public final void onElementEvent(LazyItem element, ElementEvent event, Object arg)
    {
        if (discoveryManager != null)
        {
            refreshDevices();
        }
    }

    protected final Future<?> refreshDevices()
    {
        Future<?> future;
        try
        {
            future = scheduler.submit(new DeviceListRefreshTask(this));

        } catch (RejectedExecutionException re) {
            LOG.warn("", re);
            // A rejection from a shut-down scheduler is logged and returned as a failed future
            // rather than thrown, so onElementEvent and the retry task see no exception.
            future = FailedFutures.of(re);
        }

        return future;
    }

    @Override
    protected final Device2 createDevice(DeviceInfo2 config, IAuthenticationProvider authProvider)
    {
        Device2 device2 = super.createDevice(config, authProvider);

        {
            // Every device created here also gets a ClaimedStateListener, which calls
            // registerSelfListener once the device reports ready.
            device2.putService(FileServer.class, new DeviceTaskFactory(
                    DomainApplication.getPool(), device2, this));

            device2.addListener(new ClaimedStateListener(this));
        }

        return device2;
    }

    @Override
    public final Future<?> refresh()
    {
        return scheduler.submit(new DeviceScanTask(this));
    }

    @Override
    public final RoofService getSettings() {
        return context;
    }

    @Override
    public final void dispose()
    {
        try
        {
            context.getDevicesNode().getListeners().remove(this);
        } catch (FlaggedException e) {
            // ignored
        }

        // shutdownNow interrupts a running task: DeviceScanTask returns on interruption, and the
        // other tasks restore the interrupt flag.
        scheduler.shutdownNow();

        super.dispose();
    }

}
