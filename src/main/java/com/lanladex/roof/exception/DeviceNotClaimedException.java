package com.lanladex.roof.exception;

public class DeviceNotClaimedException extends RoofException {

    public DeviceNotClaimedException() {
    }
}
