/*
 * Models one remote storage device as a read-only tree node whose children are the entries of its
 * share roots. It owns a DeviceConnection and a capabilities object that share one executor.
 * resetConnection starts a reconnect whose ConnectionResetCallback runs DeviceInitTask, which
 * fetches device infos, marks the device ready and calls initShares so ShareLoader can fill the
 * shares map. The connecting flag, ready and welcomeDone gate these steps, and state changes reach
 * listeners as DEVICE_STATE or GENERAL events.
 */
package app.device3;

import lombok.SneakyThrows;
import app.fault.FacadeBaseException;
import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceState;
import com.lanladex.roof.capabilities.Capabilities;
import com.lanladex.roof.capabilities.IAuthenticationProvider;
import com.lanladex.roof.capabilities.ICapabilities;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.infos.GeneralInfo;
import com.lanladex.roof.remoteaccess.DeviceLocallyAvailableException;
import com.lanladex.roof.remoteaccess.IConnectionListener;
import com.lanladex.roof.welcomexp.IWelcomeXpInterface;

import app.access.AccessLevel;
import app.access.ElementEvent;
import app.access.FileName;
import app.access.FilePath;
import app.access.SharingLevel;
import account.AccountSession;
import app.callback.EventBroadcaster;
import app.callback.EventListener;
import app.device2.DeviceCacheOp;
import app.error.FlaggedException;
import app.events.ProgressListener;
import app.events.TaskObserver;
import app.io.RemoteNode;
import app.io.ShareRootFolder;
import app.item.RootContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.resources.Messages;
import app.session.SessionManager;
import device.DeviceInfo2;
import device.SharedItem;
import files.FileEntry;
import flags.Flags;
import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListeningScheduledExecutorService;
import keystore.RoofItemKey;
import protocol.InvalidFileNameException;
import sysinfo.SystemInfo;
import torrent.AbstractTorrentHandle;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentHandle;
import torrent.TorrentSession;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class Device2 extends AbstractTorrentHandle implements IConnectionListener, TorrentHandle,
        SharedItem {
    static final Logger LOG = LoggerFactory.getLogger(Device2.class);
    /**
     * Built in the static block below, because the FilePath constructor declares a checked
     * exception and can't be used in a field initializer.
     */
    public static final FilePath devicesRoot;
    public static final String waitSuffix;
    /**
     * Device infos last stored by DeviceInitTask; they stay null until the first successful fetch,
     * which getProductId allows for.
     */
    GeneralInfo infos;
    /**
     * The pending reconnect, kept so that a forced resetConnection can cancel it.
     */
    private ExceptionalFuture<?, RoofException> connectFuture;
    /**
     * Share roots keyed by volume URI, filled and pruned by ShareLoader.
     */
    ConcurrentHashMap<String, ShareRootFolder> shares = new ConcurrentHashMap<String, ShareRootFolder>();
    private boolean initialized = false;
    private boolean resetPending = false;
    private boolean closed = false;
    /**
     * Set by DeviceInitTask after its first run; initShares and isWritable both require it.
     */
    protected boolean ready = false;
    /**
     * Starts true so share loading isn't held back unless updateWelcomeStatus reads false from the
     * device.
     */
    protected boolean welcomeDone = true;
    boolean fileIoCapable = false;
    private final EventBroadcaster listeners = new EventBroadcaster();
    /**
     * Explicit service overrides from putService, consulted before the capabilities object.
     */
    private Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    /**
     * True while a reconnect is in flight. resetConnection sets it and ConnectionResetCallback
     * clears it, also using it as the monitor it notifies.
     */
    AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Makes the empty-roots warning in getRootFolders appear at most once per device.
     */
    private AtomicBoolean rootWarned = new AtomicBoolean(false);
    /**
     * Sum over all share roots, replaced by ShareLoader after each complete load.
     */
    SpaceUsage spaceUsage = new SpaceUsage(0, 0);
    /**
     * Registered on each share root so that share events are re-fired as this device's events.
     */
    EventListener forwarder = new DeviceEventForwarder(this);

    static {
        try {
            devicesRoot = new FilePath("Devices");
        } catch (InvalidFileNameException e) {
            // A failure here makes class initialization fail instead of leaving devicesRoot unset.
            throw new RuntimeException(e);
        }
        waitSuffix = " (" + Messages.translate("DevicesContext.waitText") + ")";
    }
    protected DeviceInfo2 config;
    ScheduledExecutorService executor;
    ServiceContext roofServices;
    DeviceConnection connection;
    ICapabilities capabilities;
    /**
     * Set once in the constructor and read by isOnline.
     */
    private final long creationTime;

    protected Device2(DeviceInfo2 config, ServiceContext roofServices,
                      ListeningScheduledExecutorService executor, IAuthenticationProvider authProvider) {
        this.config = config;
        this.executor = executor;
        this.roofServices = roofServices;
        // Connection and capabilities share one executor and authentication provider, so callbacks
        // from both run on executor.
        this.connection = new DeviceConnection(config.getDeviceId(), roofServices.getSettings().getFactory(), authProvider);
        this.connection.setExecutor(executor);
        this.capabilities = new Capabilities();
        this.capabilities.setAsyncExecutor(executor);
        this.capabilities.setDeviceConnection(this.connection);
        this.capabilities.setAuthenticationProvider(authProvider);
        this.creationTime = System.currentTimeMillis();
    }

    public final boolean isOnline() {
        return this.connection.getStatus() != DeviceState.OFFLINE && !isConnectedNow()
               && this.creationTime + 90000L > System.currentTimeMillis();
    }

    final void setLocalAddress(InetAddress address) {
        LOG.debug("setting local address for " + getName() + " " + this.config.getDeviceId() + " address:"
                  + address);
        this.connection.setLocalAddress(address);
    }

    /**
     * Asynchronous: the init task runs later on the executor, not on the caller's thread.
     */
    final void startInitTask() {
        this.executor.execute(new DeviceInitTask(this));
    }

    /**
     * Only asks the device when a local address is known; without one, the welcome step counts as
     * done. On a RoofException the previous value stays.
     */
    final void updateWelcomeStatus() {
        try {
            if (hasLocalAddress()) {
                this.welcomeDone = getService(IWelcomeXpInterface.class).get_welcome_done();
            } else {
                this.welcomeDone = true;
            }
        } catch (RoofException e) {
            LOG.warn("could not update welcome status for device: " + this.config.getDeviceName(), e);
        }
    }

    /**
     * Does nothing until DeviceInitTask has set ready and the welcome step is done. The load
     * itself runs on the executor, so shares are filled later.
     */
    final void initShares() {
        if (this.ready && this.welcomeDone) {
            LOG.debug("initializing shares for device " + this);
            this.executor.execute(new ShareLoader(this));
        }
    }

    /**
     * Lists every share root's children anew on each call and concatenates them; a share whose
     * listing throws FlaggedException adds nothing. hasChildren, getSize and findTorrent all go
     * through here, so each of them pays for a full listing.
     */
    public final List<Torrent> getRootFolders() {
        // getAndSet limits the warning to the first time all conditions hold.
        if (Flags.slowMode && isWritable() && this.shares.isEmpty() && !this.rootWarned.getAndSet(true)) {
            LOG.warn("no root folders for " + getName() + ". http://bugs.tracker.example/view.php?id=8054");
        }
        ArrayList<Torrent> roots = new ArrayList<Torrent>();
        for (ShareRootFolder shareRootFolder : this.shares.values()) {
            try {
                Collections.addAll(roots, shareRootFolder.listChildren(false, new byte[0]));
            } catch (FlaggedException e) {
            }
        }
        return roots;
    }

    /**
     * Returns null when the device name isn't a valid file name.
     */
    public final FileName getDeviceUri() {
        FileName name = null;
        try {
            name = new FileName(this.config.getDeviceName());
        } catch (InvalidFileNameException e) {
        }
        return name;
    }

    @Override
    public final long getModifiedTime() {
        return 0;
    }

    @Override
    public final AccessLevel getAccessLevel() {
        return AccessLevel.READER;
    }

    @Override
    public final String getName() {
        return this.config.getDeviceName();
    }

    @Override
    public final byte getType() {
        return (byte) 7;
    }

    @Override
    public final boolean isReadable() {
        return true;
    }

    public final RoofItemKey getDeviceKey() {
        return RoofItemKey.ofDevice(this.config.getDeviceId());
    }

    /**
     * Both arguments are ignored; the result is always the full root folder list.
     */
    @Override
    public final Torrent[] listChildren(boolean b, byte... namespace) {
        List<Torrent> roots = getRootFolders();
        return roots.toArray(new Torrent[roots.size()]);
    }

    @Override
    public final FileName getFileName() {
        return FileName.sanitize(this.config.getDeviceName());
    }

    @Override
    public final boolean isDeletable() {
        return false;
    }

    /**
     * The device acts as its own parent.
     */
    @Override
    public final TorrentSession getParent() {
        return this;
    }

    @Override
    public final void refresh() {
        startInitTask();
    }

    @Override
    public final boolean hasChildren() {
        return getRootFolders().size() > 0;
    }

    @Override
    public final void addListener(EventListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final void removeListener(EventListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Adds the watcher alongside the existing listeners; none are removed.
     */
    @Override
    public final void setListener(EventListener watcher) {
        this.listeners.add(watcher);
    }

    @Override
    public final void fireEvent(ElementEvent event, Object info) {
        this.listeners.dispatchEvent(this, event, info);
    }

    /**
     * Returns null when the settings have no root container yet.
     */
    @Override
    public final TorrentSession findSession() {
        RootContainer root = this.roofServices.getSettings().getRoot();
        return root == null ? null : RemoteNode.wrapFolder(root);
    }

    /**
     * Counts root folders, not bytes; byte totals are kept in spaceUsage.
     */
    @Override
    public final long getSize() {
        return getRootFolders().size();
    }

    /**
     * Linear scan over a fresh root listing; returns null when no child has that name.
     */
    @Override
    public final Torrent findTorrent(FileName name) throws FlaggedException {
        for (Torrent child : getRootFolders()) {
            if (name.equals(child.getFileName())) {
                return child;
            }
        }
        return null;
    }

    @Override
    public final boolean hasChild(FileName name) {
        return false;
    }

    @Override
    public final void remove(ProgressListener progressListener, Torrent... children) {
    }

    @Override
    public final boolean isPending() {
        return false;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    final void setInitialized(boolean b) {
        this.initialized = b;
    }

    public final DeviceId getDeviceId() {
        return this.config.getDeviceId();
    }

    /**
     * Equality and hashCode both use only the device id, so two instances for the same device
     * match in hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Device2) {
            return ((Device2) obj).config.getDeviceId().equals(this.config.getDeviceId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.config.getDeviceId().hashCode();
    }

    @Override
    public final String getDisplayName() {
        return this.config.getDeviceName();
    }

    public final String getDeviceName() {
        return this.config.getDeviceName();
    }

    public final DeviceInfo2 getConfig() {
        return this.config;
    }

    /**
     * Null arguments, or ones equal to the stored value, leave that setting alone. For example,
     * with enabled false and host name "a", the call (null, TRUE, "b", null) sets both values,
     * saves the config if the device is initialized, and calls initShares because the host name
     * changed. A GENERAL event is fired even when nothing changed.
     */
    @SneakyThrows(FacadeBaseException.class)
    public final void applySettings(String newName, Boolean newAutoRemotely, String hostName, String path)
    throws FlaggedException, TimeoutException, InterruptedException {
        boolean updateDeviceNode;
        boolean updateShares;
        boolean changed;
        if (newName == null || newName.equals(this.config.getDeviceName())) {
            changed = false;
        } else {
            this.config.setDeviceName(newName);
            changed = true;
        }
        if (newAutoRemotely != null && newAutoRemotely.booleanValue() != this.config.isEnabled()) {
            this.config.setEnabled(newAutoRemotely.booleanValue());
            changed = true;
        }
        if (hostName == null || hostName.equals(this.config.getHostName())) {
            updateShares = false;
        } else {
            this.config.setHostName(hostName);
            updateShares = true;
        }
        if (path == null || path.equals(this.config.getPath())) {
            updateDeviceNode = changed;
        } else {
            this.config.setPath(path);
            updateDeviceNode = true;
        }
        // Config is only written back once the device is initialized; before that, changes stay in
        // memory.
        if (this.initialized && (updateDeviceNode || updateShares)) {
            AccountSession deviceNode = this.roofServices.getSettings().getDevicesNode();
            deviceNode.getChild(0);
            // A FacadeBaseException from this operation passes out of applySettings undeclared,
            // through @SneakyThrows.
            new DeviceCacheOp(deviceNode.getItemPath(), this.config).execute();
        }
        if (updateShares) {
            initShares();
        }
        fireEvent(ElementEvent.GENERAL, null);
    }

    final void setConfig(DeviceInfo2 config) {
        this.config = config;
        // Keeps the connection's device id in step with the new config.
        this.connection.setDeviceId(this.config.getDeviceId());
    }

    public final ExceptionalFuture<Boolean, RoofException> authenticate(IAuthenticationProvider provider) {
        // Read before the new attempt so that AuthCallback can tell a fresh login from a repeated
        // one.
        boolean authenticated = isAuthenticated();
        this.connection.setAuthProvider(provider);
        ExceptionalFuture<Boolean, RoofException> future = this.capabilities.authenticate(provider);
        Futures.addCallback(future, new AuthCallback(this, authenticated), this.executor);
        return future;
    }

    final void setStatus(DeviceState status) {
        LOG.debug("update status for device " + this + " old status " + this.connection.getStatus()
                  + " new status " + status);
        // Compared before the update. Only a real change triggers a non-forced reconnect and an
        // event, so repeating the same status does nothing apart from logging.
        boolean stateChanged = this.connection.getStatus() != status;
        this.connection.setStatus(status);
        if (stateChanged) {
            resetConnection(false);
            fireEvent(ElementEvent.GENERAL, null);
        }
    }

    public final boolean hasLocalAddress() {
        return this.connection.getLocalAddress() != null;
    }

    /**
     * Overrides registered with putService win; other interfaces come from the capabilities
     * object.
     */
    public final <I> I getService(Class<I> intf) {
        return this.services.containsKey(intf) ? (I) this.services.get(intf)
               : this.capabilities.getInstance(intf);
    }

    public final <I> void putService(Class<I> intf, I object) {
        this.services.put(intf, object);
    }

    /**
     * Reports false while a reconnect is in flight, even if the capabilities still say connected.
     */
    public final boolean isConnectedNow() {
        return !this.connecting.get() && this.capabilities.isConnected();
    }

    /**
     * Also needs ready, so a connected device stays read-only until DeviceInitTask has run.
     */
    @Override
    public final boolean isWritable() {
        return isConnectedNow() && this.ready;
    }

    public final boolean isAutoMount() {
        return this.config.isEnabled();
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isAuthenticated() {
        return this.capabilities.isAuthenticated();
    }

    @Override
    public final long getCreatedTime() {
        return 0;
    }

    /**
     * DeviceLocallyAvailableException is not logged as a warning, and it forces the reconnect,
     * cancelling any pending one. Other errors request a normal reconnect, which does nothing if
     * one is already running. In both cases the reconnect only happens when shouldReconnect allows
     * it.
     */
    @Override
    public void connectionError(RoofException exception) {
        if (!(exception instanceof DeviceLocallyAvailableException)) {
            LOG.warn("connection lost for device " + this, exception);
        }
        fireEvent(ElementEvent.DEVICE_STATE, null);
        if (shouldReconnect()) {
            resetConnection(exception instanceof DeviceLocallyAvailableException);
        }
    }

    /**
     * Reconnects by default; when SystemInfo is available, its active state decides.
     */
    final boolean shouldReconnect() {
        SystemInfo systemInfo = SessionManager.getStatusProvider().getStatusInfo().getService(SystemInfo.class);
        boolean shouldReconnect = true;
        if (systemInfo != null) {
            this.config.getDeviceId().toHexString();
            shouldReconnect = systemInfo.isActive();
        }
        return shouldReconnect;
    }

    /**
     * A non-forced call starts a reconnect only if none is in flight, because getAndSet claims the
     * connecting flag. A forced call cancels the pending future and always starts a new one. The
     * flag stays set until ConnectionResetCallback clears it.
     */
    final void resetConnection(boolean force) {
        if (force && this.connectFuture != null) {
            this.connectFuture.cancel(true);
        }
        if (!this.connecting.getAndSet(true) || force) {
            fireEvent(ElementEvent.DEVICE_STATE, null);
            LOG.debug("reset connection for device " + this);
            LOG.debug("initializing capabilities for device " + this.config.getDeviceName());
            ExceptionalFuture<?, RoofException> future = this.capabilities.reconnect();
            this.connectFuture = future;
            Futures.addCallback(future, new ConnectionResetCallback(this),
                                this.executor);
            fireEvent(ElementEvent.GENERAL, null);
        }
    }

    @Override
    public final SharingLevel getSharingLevel() {
        return SharingLevel.UNKNOWN;
    }

    public final DeviceConnection getConnection() {
        return this.connection;
    }

    /**
     * Info hash and piece state both resolve to the device key.
     */
    @Override
    public final ItemKey getInfoHash() {
        return getDeviceKey();
    }

    @Override
    public final ItemKey getPieceState() {
        return getDeviceKey();
    }

    @Override
    public final TorrentSession createFolder(FileName path) {
        return null;
    }

    @Override
    public final Torrent addFile(FileEntry entry, FileName destination, TaskObserver observer,
                                       boolean moveFiles) {
        return null;
    }

    @Override
    public final void awaitReady(int priority) {
    }

    public final void dispose() {
        this.capabilities.dispose();
        this.connection.releaseClient();
    }

    /**
     * Prefers the product id from the fetched infos and falls back to the config path, which
     * DeviceInitTask fills with that same product id.
     */
    public final String getProductId() {
        GeneralInfo infos = this.infos;
        return (infos == null || infos.getProduct_id() == null) ? this.config.getPath() : infos.getProduct_id();
    }

    public final boolean isConnecting() {
        return this.connecting.get();
    }

    @Override
    public final void loadChildren(int rateLimit) {
    }

    public final ShareRootFolder getShareByName(String name) {
        return this.shares.get(name);
    }

    /**
     * Registers this device as the connection listener, so connection errors from the new
     * capabilities reach connectionError.
     */
    final void setCapabilities(ICapabilities capabilities) {
        this.capabilities = capabilities;
        this.capabilities.setConnectionListener(this);
    }

    final void setConnection(DeviceConnection connection) {
        this.connection = connection;
    }

    /**
     * Set by DeviceInitTask from a capability check; it stays false until that check succeeds.
     */
    public final boolean hasFileIo() {
        return this.fileIoCapable;
    }
}
