/*
 * Turns the addresses a subclass loads into address-port endpoints. It uses the port list chosen
 * by the test flag, or only the server.proxy.allowedport value when that setting parses and
 * appears in the list. Subclasses supply loadEndpoints; getEndpoints is final and rethrows its
 * ShortDeadlineException undeclared.
 */
package net.jalriro.address;

import app.platform.PlatformSettings;
import flags.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.talletra.ProxySettings;
import network.EndpointSource;
import network.Endpoint;
import network.IpAddress;
import rpc.errors.ShortDeadlineException;
import sys.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base for proxy endpoint sources that obey the server.proxy.allowedport setting (if present)
 */
public abstract class ProxyEndpointSource extends EndpointSource {

	// Fields:
	
	private static final Logger log = LoggerFactory.getLogger(ProxyEndpointSource.class);
	private final String name;
	protected final PlatformSettings config;

	
	// Constructor:
	
	public ProxyEndpointSource(PlatformSettings settings, String name) {
		this.name = name;
		this.config = settings;
	}
	
	
	// Merge:
	
	/**
	 * Implements #getEndpoints() merging with the server.proxy.allowedport setting.
	 */
	@Override
	public final Endpoint[] getEndpoints() {
		try {
			IpAddress[] endpoints = loadEndpoints();
			// Addresses are shuffled before expansion, so the endpoint order follows the shuffled
			// address order.
			endpoints = ArrayUtils.shuffle(endpoints);
			int[] ports = Flags.isTestFlagSet() ? fallbackPorts : defaultPorts;
			
			// blocked holds the allowed port. It is null when the setting is absent, unparsable,
			// or there are no settings.
			Integer blocked = findAllowedPort();
			if (blocked != null) {
				int allowedPort = blocked.intValue();
				boolean portAllowed = false;
				for (int port : ports) {
					if (port == allowedPort) {
						portAllowed = true;
						break;
					}
				}
				if (!portAllowed)
					throw new ShortDeadlineException("config parameter 'server.proxy.allowedport' has value " + blocked + ", which isn't one of " + Arrays.toString(ports));
				// For example, addresses A and B with allowed port P give A:P and B:P.
				return createDescriptors(endpoints, allowedPort);
					
			} else {
				return createDescriptors(endpoints, ports);
			}
		} catch (ShortDeadlineException e) {
			// rethrown without being declared
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Endpoints are address-major: addresses A and B with ports 80 and 443 give A:80, A:443, B:80,
	 * B:443. The list capacity is the product of the two lengths.
	 */
	private static Endpoint[] createDescriptors(IpAddress[] addresses, int... ports) {
		assert ports != null && ports.length > 0 : "at least one port is needed";
		final List<Endpoint> descriptors = new ArrayList<Endpoint>(addresses.length * ports.length);
		for (IpAddress address : addresses)
			for (int port : ports)
				descriptors.add(new Endpoint(address, port));
		return descriptors.toArray(new Endpoint[descriptors.size()]);
	}

	private Integer findAllowedPort() {
		// read current value from config file
		Integer blocked = null;
		if (config != null) {
			String parameter = config.getSetting("server.proxy.allowedport");
			if (parameter != null) {
				try {
					blocked = Integer.valueOf(parameter);
				} catch (NumberFormatException e) {
					// An unparsable value leaves blocked null, so every port in the list is used.
					log.warn("config parameter 'server.proxy.allowedport' has unparsable value '" + parameter + "'");
					// ...proceed anyway
				}
			}
		}
		return blocked;
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final ProxySettings getProxySettings() {
		// A new ProxySettings is built on each call; there are none without settings.
		return (config != null) ? new ProxySettings(config) : null;
	}
	
	protected abstract IpAddress[] loadEndpoints() throws ShortDeadlineException;

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
