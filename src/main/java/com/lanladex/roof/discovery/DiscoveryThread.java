/*
 * Runs native discovery on its own thread for a DiscoveryManager. It initialises the native side
 * with the platform's value, releases the start latch, then runs startPALApplication. When that
 * call returns, it clears the manager's running flag and completes its shutdown future.
 */
package com.lanladex.roof.discovery;

import device.DeviceType;

import java.util.concurrent.CountDownLatch;

final class DiscoveryThread extends Thread {
    final DiscoveryManager manager;

    private final DeviceType platform;

    private final CountDownLatch startLatch;
    
    DiscoveryThread(DiscoveryManager manager, String threadName, DeviceType platform, CountDownLatch startLatch) {
        super(threadName);
        this.manager = manager;
        this.platform = platform;
        this.startLatch = startLatch;
    }

    @Override
    public final void run() {
        manager.init(this.platform.getValue());
        //notify the caller of constructor that the discovery thread is up and running
        startLatch.countDown();
        manager.startPALApplication();
        manager.running = false;
        manager.shutdownFuture.set(null);
    }
}
