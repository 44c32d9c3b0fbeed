package com.lanladex.android;

import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.lanladex.android.service.LanladexService;

import sysinfo.SystemInfo;

/**
 * What the storage-device client asks of the phone: whether there is a network, how long to wait
 * before reconnecting a device, whether to keep reconnecting and whether to check a device's
 * welcome state.
 */
final class ApiServiceImpl implements SystemInfo {

    /** Reconnect delay while there is a network, and the longer one while there is none. */
    static final long RETRY_MILLIS = 60 * 1000;
    static final long OFFLINE_RETRY_MILLIS = 5 * 60 * 1000;

    private final LanladexService service;

    ApiServiceImpl(LanladexService service) {
        this.service = service;
    }

    /** Milliseconds since boot, or -1 while the phone has no network. */
    @Override
    public long getUptime() {
        return LanladexService.getNetworkType() < 0 ? -1 : SystemClock.elapsedRealtime();
    }

    /** The reconnect delay for the device with the given id. */
    @Override
    public long getLongProperty(String key) {
        return LanladexService.getNetworkType() < 0 ? OFFLINE_RETRY_MILLIS : RETRY_MILLIS;
    }

    /** Devices are reconnected only while the user is signed in. */
    @Override
    public boolean isActive() {
        return service.isLoggedIn();
    }

    /** A device's welcome state is read over the local network, so only on Wi-Fi. */
    @Override
    public boolean isEnabled() {
        return LanladexService.getNetworkType() == ConnectivityManager.TYPE_WIFI;
    }
}
