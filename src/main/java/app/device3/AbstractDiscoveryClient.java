/*
 * Keeps a device registry in step with a discovery manager. The constructor registers this client
 * with the manager, and each device appeared, disappeared or updated event calls the subclass's
 * refresh. One scheduled pool and one map of capability factories are built here and handed to
 * every device that createDevice assembles. Discovery listeners are added through
 * addDiscoveryListener and run by registerSelfListener. dispose ends the client's life: it
 * unregisters from the manager, disposes and clears the devices under the registry lock, then
 * stops the pool and the platform factory.
 */
package app.device3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.capabilities.Capabilities;
import com.lanladex.roof.capabilities.IAuthenticationProvider;
import com.lanladex.roof.capabilities.ICapabilityFactory;
import com.lanladex.roof.discovery.Device;
import com.lanladex.roof.discovery.DiscoveryManager;
import com.lanladex.roof.discovery.Host;
import com.lanladex.roof.discovery.IDiscoveryClient;
import com.lanladex.roof.discovery.IDiscoveryManager;

import device.DeviceInfo2;
import futures.ListeningScheduledExecutorService;
import futures.ScheduledListeningDecorator;
import keystore.ItemStore;
import pool.TaskExecutor;
import sys.WeakListenerSet;
import torrent.Torrent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base class for discovery client implementations.
 */
public abstract class AbstractDiscoveryClient implements IDiscoveryClient, ServiceContext {

    /**
     * LOG instance
     */
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractDiscoveryClient.class);
    protected final ClientFactory platform;
    protected final RoofService context;
    protected final ItemStore deviceRegistry;

    /**
     * Built once from the client factory and shared by the capability set of every device made by
     * createDevice.
     */
    private Map<Class<?>, ICapabilityFactory<?>> capabilityFactories;
    /**
     * Null when creating or registering the manager threw; dispose checks for that.
     */
    protected IDiscoveryManager discoveryManager;
    protected ListeningScheduledExecutorService executor;
    /**
     * Filled by addDiscoveryListener and run by registerSelfListener.
     */
    private final WeakListenerSet<ConnectionAction> listeners;

    /**
     * creates the instance
     * @param context storage settings
     * @param registry device registry
     * @param factory client factory
     */
    public AbstractDiscoveryClient(RoofService context, ItemStore registry, ClientFactory factory) {
        this.platform = factory;
        this.context = context;
        this.deviceRegistry = registry;

        this.capabilityFactories = Capabilities.createCapabilityFactories(factory);
        // Any Throwable from the factory or from addClient is logged, not rethrown, so the client
        // is still built, only without discovery.
        try {
            this.discoveryManager = factory.createDiscoveryManager();
            this.discoveryManager.addClient(this);
        } catch (Throwable t) {
            LOG.error("failed to initialize discovery manager", t);
            this.discoveryManager = null;
        }

        // Ten core threads; under CallerRunsPolicy a rejected task runs on the submitting thread,
        // unless the pool is already shut down, in which case it is dropped.
        ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(10, Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
        // The pool is used directly if it is already listening, otherwise it is wrapped in a listening decorator.
        this.executor = threadPool instanceof ListeningScheduledExecutorService ? (ListeningScheduledExecutorService) threadPool : new ScheduledListeningDecorator(threadPool);
        
        this.listeners = new WeakListenerSet<ConnectionAction>();
    }

    public final ItemStore getStorage() {
        return deviceRegistry;
    }

    public RoofService getSettings() {
        return context;
    }

    public final List<Torrent> getDeviceTasks(DeviceId devId) {
        Device2 entry = this.deviceRegistry.getDevice(devId);
        // Gives the registered device's root folders, or an empty immutable list when no device
        // has this id.
        return entry != null ? entry.getRootFolders() : Collections.EMPTY_LIST;
    }

    /**
     * Each device event is only logged at debug level and then triggers refresh; the returned
     * future is not awaited.
     */
    @Override
    public void deviceAppeared(Device device) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("device appeared: " + device);
        }
        refresh();
    }

    @Override
    public void deviceDisappeared(Device device) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("device disappeared: " + device);
        }
        refresh();
    }

    @Override
    public void deviceUpdated(Device device) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("device updated: " + device);
        }
        refresh();
    }

    @Override
    public void hostAppeared(Host host) {
    }

    @Override
    public void hostDisappeared(Host host) {
    }

    @Override
    public void hostUpdated(Host host) {
    }

    @Override
    public void noDeviceFound() {
    }

    public final void addDiscoveryListener(ConnectionAction l) {
        LOG.debug("add discovery listener: " + l);
        this.listeners.add(l);
    }

    protected final void registerSelfListener() {
        // Registers nothing: runs every discovery listener, through a notifier bound to this
        // client, once the devices or a device's state changed.
        this.listeners.dispatch(new DiscoveryListenerNotifier(this));
    }

    /**
     * Returns the shared static TaskExecutor instance, not this client's own pool.
     */
    public TaskExecutor getScheduler() {
        return TaskExecutor.instance;
    }

    /**
     * Creates a device together with its connection and capability set.
     * @param info the device data.
     * @param auth the authentication provider
     * @return the newly created device instance.
     */
    protected Device2 createDevice(DeviceInfo2 info, IAuthenticationProvider auth) {
        // The connection, the capability set and the device all get this client's pool, client
        // factory and authentication provider, so each device's work runs on the same ten threads.
        DeviceConnection connection = new DeviceConnection(info.getDeviceId(), this.getSettings().getFactory(), auth);
        connection.setExecutor(this.executor);
        connection.setClientFactory(this.platform);
        Capabilities caps = new Capabilities();
        caps.setCapabilityFactories(this.capabilityFactories);
        caps.setAsyncExecutor(this.executor);
        caps.setDeviceConnection(connection);
        caps.setAuthenticationProvider(auth);
        caps.setClientFactory(this.platform);
        Device2 device2 = new Device2(info, this, this.executor, auth);
        device2.setConnection(connection);
        device2.setCapabilities(caps);

        return device2;
    }

    /**
     * Call once, at the end: afterwards the pool is shut down and the platform factory disposed,
     * so the client cannot be reused.
     */
    public void dispose() {
        if (this.discoveryManager != null) {
            this.discoveryManager.removeClient(this);

            // A manager of the DiscoveryManager class is only unregistered from; any other
            // implementation is also shut down here.
            if (!(this.discoveryManager instanceof DiscoveryManager)) {
                this.discoveryManager.shutdown();
            }
        }

        // Disposing and clearing happen under the registry's lock, so code that also locks on it
        // never sees disposed devices still listed.
        synchronized (this.deviceRegistry.getLock()) {
            for (Device2 e : this.deviceRegistry.listDevices()) {
                e.dispose();
            }
            this.deviceRegistry.clear();
        }

        this.executor.shutdown();
        this.platform.dispose();
    }

    /**
     * Implemented by subclasses and called on each device event.
     */
    protected abstract Future<?> refresh();

}
