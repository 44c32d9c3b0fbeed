package com.lanladex.roof.discovery;

/**
 * Told by a discovery manager when hosts and devices appear, change or go away on the network.
 */
public interface IDiscoveryClient {

    void hostAppeared(Host host);

    void hostUpdated(Host host);

    void hostDisappeared(Host host);

    void deviceAppeared(Device device);

    void deviceUpdated(Device device);

    void deviceDisappeared(Device device);

    void noDeviceFound();
}
