package com.lanladex.roof.remoteaccess;

import com.lanladex.roof.exception.RoofException;

/**
 * Raised to drop a remote connection once the device is found on the local network.
 */
public class DeviceLocallyAvailableException extends RoofException {

    public DeviceLocallyAvailableException() {
        super("device is available locally");
    }
}
