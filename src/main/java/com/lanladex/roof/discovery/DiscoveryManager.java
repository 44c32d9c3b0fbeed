package com.lanladex.roof.discovery;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.log.LoggerJNI;

import app.session.SessionManager;

import device.DeviceType;

import flags.Flags;

import futures.SettableFuture;
import futures.ListenableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sysinfo.ByteSupplier;

/**
 * Class used to discover local area network HOSTs and DEVICEs
 *  
 */
public final class DiscoveryManager implements IDiscoveryManager {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryManager.class);
    
    /** Port used for discovery */
    public static final int DISCOVERY_PORT = 4448;

    /**
     * Maps each registered client to the native handle from addClientInternal. It is only touched
     * inside the synchronized addClient and removeClient.
     */
    private Map<IDiscoveryClient, Long> registeredClients = new HashMap<IDiscoveryClient, Long>();
    
    SettableFuture<Void> shutdownFuture;

    private Thread discoveryThread;
    
    /**
     * Written by the constructor and by the discovery thread when it ends, so it must stay
     * volatile.
     */
    volatile boolean running = false;
    
    /**
     * Creates a discovery manager for the PC device type
     */
    public DiscoveryManager() {
    	this(DeviceType.PC);
    }
    
    public DiscoveryManager(DeviceType platform) {
        shutdownFuture = SettableFuture.create();
        // The native libraries must be loaded before the discovery thread calls the native init.
        // In slow mode a single library is loaded instead of the list below.
        if (Flags.slowMode) {
            System.loadLibrary("RoofLibJNI");
            log.info("Android Roof library loaded");
        } else {
            LoggerJNI.addDefaultLogger();
            // The registry value picks the extra libraries. Values other than 0 or 1 load none of
            // them.
            if (SessionManager.getStatusProvider().getStatusInfo().getService(ByteSupplier.class).get() == 0) {
                System.loadLibrary("glib-2-vs9");
                System.loadLibrary("gthread-2-vs9");                
            } else if (SessionManager.getStatusProvider().getStatusInfo().getService(ByteSupplier.class).get() == 1) {
                System.loadLibrary("iconv.2");
                System.loadLibrary("intl.8");
                System.loadLibrary("glib-2.0.0");
                System.loadLibrary("gthread-2.0.0");
            }
            System.loadLibrary("bwPAL_impl");
            System.loadLibrary("bwDeviceIdentification");
            System.loadLibrary("bwLanladexID");
            System.loadLibrary("bwGenericID_impl");
            System.loadLibrary("bwMMI_impl");
            System.loadLibrary("Discovery");
            System.loadLibrary("bwSerialize");
            System.loadLibrary("NetworkProtocol");
            System.loadLibrary("NetworkDiscovery");
            System.loadLibrary("DiscoveryJNI");
        }
        // The discovery thread releases this latch right after init. The constructor therefore
        // cannot return before native init has run.
        CountDownLatch startLatch = new CountDownLatch(1);
        //start the discovery thread
        discoveryThread = new DiscoveryThread(this, "Discovery thread", platform, startLatch);
        discoveryThread.setDaemon(true);
        discoveryThread.start();

        // wait discovery thread to start before returning from the constructor
        try {
            startLatch.await();
            // short pause before marking the discovery as running
            Thread.sleep(100);
            running = true;
        } catch (InterruptedException e) {
            // If interrupted, running stays false and addClient refuses every client. The
            // interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the discovery; the returned future completes when the discovery thread ends
     */
    @Override
    public final ListenableFuture<Void> shutdown() {
        // The returned future is completed by the discovery thread once startPALApplication
        // returns.
        stopPALApplication();
        return shutdownFuture;
    }
    
    /**
     * Restarts the discovery process
     */
    @Override
    public final void restart() {
        restartNetworkDiscovery();
    }
    
    /**
     * Adds the specified <code>DiscoveryClient</code> to the list of clients who will be
     * notified of device discovery events
     * @param client the client that will be notified of discovery events
     */
    @Override
    public final synchronized void addClient(IDiscoveryClient client) {
        // When discovery is not running, the client is only logged and never registered.
        if (running) {
            long clientHandle = addClientInternal(client);
            // A handle of 0 means the native side did not register the client. It is not stored,
            // so removeClient later ignores it.
            if (clientHandle != 0) {
                registeredClients.put(client, clientHandle);
            }
        } else {
            log.error("failed to add discovery client, discovery not running");
        }
    }

    /**
     * Removes the specified <code>DiscoveryClient</code> from the list of clients who will be
     * notified of device discovery events
     * @param client the client who will not be notified of discovery events
     */
    @Override
    public final synchronized void removeClient(IDiscoveryClient client) {
        // Removing a client that was never stored does nothing.
        Long clientHandle = registeredClients.remove(client);
        if (clientHandle != null) {
            removeClientInternal(clientHandle);
        }
    }
    
    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public final Host getHost(Device device) throws RoofException {
        // The host id is the 32 characters after the first '@'. For "d@" plus 32 hex characters,
        // offset is 2 and the substring is 2 to 34. With no '@' the url starts at 0. A url shorter
        // than offset+32 throws StringIndexOutOfBoundsException.
        String url = device.getUrl();
        int offset = url.indexOf('@') + 1;
        String hostId = url.substring(offset, offset + 32);
        Host[] hosts = listHosts();
        for (Host h : hosts) {
            // Only the first 32 hex characters of each host id are compared.
            if (h.getHostId().toHexString().substring(0, 32).equals(hostId)) {
                return h;
            }
        }
        // Also thrown when listHosts returns no hosts.
        throw new RoofException("host not found for device " + device.getName() + " url:" + url);
    }

    final native void init(int platformCode);
    final native void startPALApplication();
    private synchronized native void stopPALApplication();
    private synchronized native void restartNetworkDiscovery();
    private native long addClientInternal(IDiscoveryClient client);
    private native void removeClientInternal(long clientHandle);
    
    /**
     * @return A list of the discovered HOSTs
     */
    @Override
    public final native Host[] listHosts();

    /**
     * @return A list of the discovered DEVICEs
     */
    @Override
    public final native Device[] listDevices();
    
    /**
     * @return true if a particular HOST has been discovered or false otherwise
     */
    @Override
    public final native boolean hasHost(DeviceId hostId);
    
    /**
     * @return true if a particular DEVICE has been discovered or false otherwise
     */
    @Override
    public final native boolean hasDevice(DeviceId deviceId);

    @Override
    public final boolean isFirstDiscoveryDone() {
        // This implementation always reports false.
        return false;
    }
}
