package net.jalriro.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import config.OverrideSettings;
import network.Endpoint;
import org.junit.Test;
import rpc.errors.ShortDeadlineException;

/**
 * The proxies come from the server.proxy setting, pointed at this machine, so no fixed address is
 * reached.
 */
public class ProxyEndpointSourceTest {

	private static List<String> endpoints(String allowedPort) {
		OverrideSettings settings = new OverrideSettings();
		settings.putSetting("server.proxy", "127.0.0.1, 127.0.0.2");
		if (allowedPort != null) {
			settings.putSetting("server.proxy.allowedport", allowedPort);
		}
		List<String> result = new ArrayList<String>();
		for (Endpoint endpoint : new DefaultProxyEndpointSource(settings).getEndpoints()) {
			result.add(endpoint.toString());
		}
		return result;
	}

	@Test
	public void eachAddressGetsEveryCandidatePortUnlessOneIsAllowed() {
		List<String> all = endpoints(null);
		assertEquals(2 * 3, all.size());
		assertEquals(3, all.stream().filter(e -> e.startsWith("127.0.0.1:")).count());
		// address-major: an address's ports stand together
		assertEquals(all.indexOf("127.0.0.1:38088") / 3, all.indexOf("127.0.0.1:80") / 3);
		List<String> unparsable = endpoints("not a port");
		unparsable.sort(null);
		all.sort(null);
		assertEquals(all, unparsable);

		List<String> allowed = endpoints("443");
		allowed.sort(null);
		assertEquals(List.of("127.0.0.1:443", "127.0.0.2:443"), allowed);
	}

	@Test
	public void anAllowedPortOutsideTheCandidatesFails() {
		try {
			endpoints("8080");
			fail("8080 is no candidate port");
		} catch (Exception e) {
			assertEquals(ShortDeadlineException.class, e.getClass());
		}
	}
}
