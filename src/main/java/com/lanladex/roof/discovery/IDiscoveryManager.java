package com.lanladex.roof.discovery;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.exception.RoofException;

import futures.ListenableFuture;

/**
 * Implemented by DiscoveryManager. Its shutdown returns a future that completes when discovery has
 * stopped.
 */
public interface IDiscoveryManager {

    /**
     * Stops the discovery
     */
    ListenableFuture<Void> shutdown();

    /**
     * Restarts the discovery process
     */
    void restart();

    /**
     * Adds the specified <code>DiscoveryClient</code> to the list of clients who will be
     * notified of device discovery events
     * @param client the client that will be notified of discovery events
     */
    void addClient(IDiscoveryClient client);

    /**
     * Removes the specified <code>DiscoveryClient</code> from the list of clients who will be
     * notified of device discovery events
     * @param client the client who will not be notified of discovery events
     */
    void removeClient(IDiscoveryClient client);

    /**
     * Clients can only be added while this returns true.
     */
    boolean isRunning();

    /**
     * Finds the discovered host that the device's url points to. Throws RoofException when no host
     * matches.
     */
    Host getHost(Device device) throws RoofException;

    /**
     * @return A list of the discovered HOSTs
     */
    Host[] listHosts();

    /**
     * @return A list of the discovered DEVICEs
     */
    Device[] listDevices();

    /**
     * @return true if a particular HOST has been discovered or false otherwise
     */
    boolean hasHost(DeviceId hostId);

    /**
     * @return true if a particular DEVICE has been discovered or false otherwise
     */
    boolean hasDevice(DeviceId deviceId);

    boolean isFirstDiscoveryDone();

}
