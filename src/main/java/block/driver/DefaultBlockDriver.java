/*
 * Supplies CachedBlockDriver with BlockProxy senders. Each one gets its own
 * BlockProxyEndpointSource, built from the stored PlatformSettings and the requested data center,
 * and runs on the executor passed in.
 */
package block.driver;

import app.platform.PlatformSettings;
import io.selector.Driver;
import net.jalriro.address.BlockProxyEndpointSource;
import net.jalriro.address.DataCenter;

public final class DefaultBlockDriver extends CachedBlockDriver {
    private final PlatformSettings transport;
    
    public DefaultBlockDriver(PlatformSettings isProxy) {
        super();
        
        this.transport = isProxy;
    }
    
    @Override
    protected final BlockSender createDriver(DataCenter origin, Driver thread) {
        return new BlockProxy(
                new BlockProxyEndpointSource(this.transport, origin),
                thread);
    }

}
