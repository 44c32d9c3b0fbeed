/*
 * Supplies block proxy addresses for one data center, taken from the stored server addresses, to
 * the proxy endpoint machinery that adds ports. An empty result is raised as a
 * ShortDeadlineException even though loadEndpoints does not declare it.
 */
package net.jalriro.address;

import app.platform.PlatformSettings;
import network.IpAddress;
import rpc.errors.ShortDeadlineException;

public final class BlockProxyEndpointSource extends ProxyEndpointSource {

	// Fields:
	
	private final DataCenter dataCenter;
	private final ServerAddressStore store;

	
	// Constructor:
	
	public BlockProxyEndpointSource(PlatformSettings config, DataCenter dataCenter) {
		this(config, "AcmeBlocks", dataCenter);
	}

	private BlockProxyEndpointSource(PlatformSettings config, String name, DataCenter dataCenter) {
		super(config, name);
		this.dataCenter = dataCenter;
		this.store = new ServerAddressStore(config);
	}
	

	// Implementation:
	
	@Override
	protected final IpAddress[] loadEndpoints() {
		// With a null data center the store returns the block proxy addresses of every data
		// center.
		IpAddress[] addresses = store.getAddressesInDataCenter(ServerType.BLOCKPROXY, dataCenter);
		if (!(addresses.length > 0))
			// thrown without being declared
			throw sneakyThrow(new ShortDeadlineException("no block proxy addresses known" + (dataCenter == null ? "" : (" for data center " + dataCenter.toString()))));
		return addresses;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
