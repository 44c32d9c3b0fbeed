/*
 * A host learned from discovery, holding the distinct addresses it was seen on and the devices it
 * reported. Each list is guarded by its own lock, so handler threads can add entries while others
 * read. getHostIPs returns a snapshot array, while the package-private getters return the live
 * lists without locking.
 */
package com.lanladex.roof.client.discovery;

import com.lanladex.roof.client.discovery.messages.HostId;
import com.lanladex.roof.discovery.Host;

import java.net.InetAddress;
import java.util.ArrayList;

public class DiscoveryHost extends Host {
    private ArrayList<DiscoveryDevice> devices = new ArrayList<DiscoveryDevice>();
    private ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();

    public DiscoveryHost(HostId hostId) {
        super(hostId.toDeviceId(), null);
    }

    public void addAddress(InetAddress addr) {
        synchronized (addresses) {
            if (!addresses.contains(addr)) addresses.add(addr);
        }
    }
        
    public void addDevice(DiscoveryDevice device) {
        synchronized (devices) {
            // A device equal to one already present is skipped, and its host link is left unset.
            if (!devices.contains(device)) {
                device.setHost(this);
                devices.add(device);
            }
        }
    }

    @Override
    public InetAddress[] getHostIPs() {
        synchronized (addresses) {
            return addresses.toArray(new InetAddress[addresses.size()]);
        }
    }
    
    @Override
    public String toString() {
        return getHostId() + " " + addresses + " " + devices;
    }

    final ArrayList<DiscoveryDevice> getDevices() {
        return devices;
    }

    final ArrayList<InetAddress> getAddresses() {
        return addresses; 
    }
}
