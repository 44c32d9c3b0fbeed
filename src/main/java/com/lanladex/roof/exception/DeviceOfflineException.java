package com.lanladex.roof.exception;

public class DeviceOfflineException extends RoofException {

    public DeviceOfflineException() {
    }
}
