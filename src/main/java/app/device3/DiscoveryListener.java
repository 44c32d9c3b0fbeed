package app.device3;

/**
 * Registered with a discovery client and run each time the client notifies its listeners.
 */
public interface DiscoveryListener {

    void execute();
}
