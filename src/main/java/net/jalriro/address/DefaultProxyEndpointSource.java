/*
 * Finds proxy addresses by trying, in order, the server.proxy setting (or a system property when
 * there are no settings), the stored proxy addresses, and a fallback chosen by flags.
 * ProxyEndpointSource calls loadEndpoints and pairs the result with ports.
 */
package net.jalriro.address;

import app.platform.PlatformSettings;
import flags.Flags;
import network.IpAddress;
import rpc.errors.ShortDeadlineException;

import java.util.ArrayList;
import java.util.List;

public class DefaultProxyEndpointSource extends ProxyEndpointSource {
	
	// Fields:
	
	private final ServerAddressStore store;
	
	
	// Constructor:
	
	public DefaultProxyEndpointSource(PlatformSettings config) {
		this(config, "Acme");
	}
	
	private DefaultProxyEndpointSource(PlatformSettings config, String name) {
		super(config, name);
		
		// Without settings no store is built, so the stored-address step is skipped.
		if (config != null) {
			this.store = new ServerAddressStore(config);
		} else {
			this.store = null;
		}
	}
	
	
	// Implementation:

	@Override
	protected final IpAddress[] loadEndpoints() throws ShortDeadlineException {
		final String dnsAddresses;
		if (this.config == null) {
			dnsAddresses = System.getProperty("lanladex.server.proxy");
		} else {
			dnsAddresses = config.getSetting("server.proxy");
		}
		
		IpAddress[] addresses;
		
		if (dnsAddresses != null) {
			// Splits on runs of spaces, commas or semicolons; for example "a, b;c" gives three
			// names.
			addresses = toEndpoints(dnsAddresses.split("[ ,;]+"));
			if (addresses.length > 0)
				return addresses;
		}
		
		// fallback on local properties file
		if (store != null) {
			addresses = store.getAddresses(ServerType.PROXY);
			if (addresses.length > 0)
				return addresses;
		}
		
		// Under the test flag, a non-production run gets one loopback address; for PROXY (id 28)
		// that is 127.0.0.30. A production run throws instead.
		if (Flags.isTestFlagSet()) {
			if (Flags.isNonProduction()) {
				final String testAddress = ServerType.PROXY.toAddress();
				final IpAddress endpoint = new IpAddress(testAddress);
				addresses = new IpAddress[]{ endpoint };
			} else {
				throw new ShortDeadlineException("No hardcoded fallback available");
			}
			
		} else {
			assert(fallbackAddresses.length > 0);
			// a copy, so the shared fallback array stays untouched:
			addresses = fallbackAddresses.clone();
		}
		
		return addresses;
	}
	
	
	// Static:
	
	private static IpAddress[] toEndpoints(String... dnsNames) {
		// Null names are skipped. Duplicates are kept and order is preserved.
		final List<IpAddress> list = new ArrayList<IpAddress>();
		for (String s : dnsNames)
			if (s != null)
				list.add(new IpAddress(s));
		return list.toArray(new IpAddress[list.size()]);
	}
	
	
	// Data:
	
	/**
	 * Hardcoded fallback, used when neither the configuration nor the stored server addresses
	 * provide any proxy address.
	 */
	private static final IpAddress[] fallbackAddresses = toEndpoints( 
			"proxy1.acme.example",	"203.0.113.1", "203.0.113.2",
			"proxy2.acme.example",	"203.0.113.3","203.0.113.4",

			"proxy3.acme.example",	"203.0.113.5","203.0.113.6",	
			"proxy4.acme.example",	"203.0.113.7", "203.0.113.8"
		);
	
}
