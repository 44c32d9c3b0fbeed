/*
 * Holds a discovered host's id and its network addresses, in the form that the manager's host
 * listing returns.
 */
package com.lanladex.roof.discovery;

import com.lanladex.device.DeviceId;

import java.net.InetAddress;

public class Host {
    final DeviceId hostId;
    final InetAddress[] ips;
    
    public Host(DeviceId hostId, InetAddress[] ips) {
        this.hostId = hostId;
        this.ips = ips;
    }

    public DeviceId getHostId() {
        return hostId;
    }

    public InetAddress[] getHostIPs() {
        return ips;
    }

    @Override
    public String toString() {
        // Writes the id, then each address as InetAddress.toString renders it, each one preceded
        // by a single space.
        final StringBuilder sb = new StringBuilder();
        sb.append(hostId);
        for (InetAddress ip : ips) {
            sb.append(' ');
            sb.append(ip.toString());
        }
        return sb.toString();
    }
}
