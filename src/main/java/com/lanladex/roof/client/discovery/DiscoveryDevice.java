/*
 * A discovered device that keeps a link to the DiscoveryHost that reported it;
 * DiscoveryHost.addDevice sets that link within this package when the device is added.
 */
package com.lanladex.roof.client.discovery;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.discovery.Device;

public class DiscoveryDevice extends Device {
    private DiscoveryHost host;

    public DiscoveryDevice(DeviceId deviceId, int type, String description,
            String name, int flags) {
        super(deviceId, type, description, name, flags);
    }

    public DiscoveryHost getHost() {
        return host;
    }
    
    final void setHost(DiscoveryHost host) {
        this.host = host;
    }
}
