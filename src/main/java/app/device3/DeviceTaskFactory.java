package app.device3;

import store.cache.IdGenerator;

public final class DeviceTaskFactory implements FileServer {
    private Device2 device;
    private IdGenerator store;
    private ScheduledDiscoveryManager helper;

    /**
     * Creates the factory.
     * @param store the id generator
     * @param device the device
     * @param helper the device manager
     */
    public DeviceTaskFactory(
                final IdGenerator store,
                final Device2 device,
                final ScheduledDiscoveryManager helper) {
        // The constructor only stores the id generator, device and manager references and does
        // nothing else with them.
        this.device = device;
        this.store = store;
        this.helper = helper;
    }

}
