package com.btr.proxy.search;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the system proxy detection library, which no registry serves. It asks the
 * strategies in the order they were added and returns a selector for the first one that finds a
 * proxy, or null when none does. JAVA reads the http(s).proxyHost/proxyPort system properties;
 * ENV_VAR and OS_DEFAULT (as on Linux) read http_proxy/https_proxy; FIREFOX and IE have no
 * settings to read on this platform and find nothing.
 */
public class ProxySearch {

	public enum Strategy {
		OS_DEFAULT, BROWSER, FIREFOX, IE, ENV_VAR, JAVA
	}

	private final List<Strategy> strategies = new ArrayList<Strategy>();

	public void addStrategy(Strategy strategy) {
		strategies.add(strategy);
	}

	public ProxySelector getProxySelector() {
		for (Strategy strategy : strategies) {
			Map<String, Proxy> found = search(strategy);
			if (!found.isEmpty()) {
				return new FixedSelector(found);
			}
		}
		return null;
	}

	private static Map<String, Proxy> search(Strategy strategy) {
		Map<String, Proxy> found = new HashMap<String, Proxy>();
		switch (strategy) {
		case JAVA:
			put(found, "http", System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"));
			put(found, "https", System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"));
			break;
		case ENV_VAR:
		case OS_DEFAULT:
			putUrl(found, "http", env("http_proxy"));
			putUrl(found, "https", env("https_proxy"));
			break;
		default:
			break;
		}
		return found;
	}

	private static String env(String name) {
		String value = System.getenv(name);
		return value != null ? value : System.getenv(name.toUpperCase());
	}

	private static void putUrl(Map<String, Proxy> found, String scheme, String url) {
		if (url == null || url.trim().isEmpty()) {
			return;
		}
		URI uri = URI.create(url.contains("://") ? url.trim() : "http://" + url.trim());
		put(found, scheme, uri.getHost(), uri.getPort() < 0 ? null : String.valueOf(uri.getPort()));
	}

	private static void put(Map<String, Proxy> found, String scheme, String host, String port) {
		if (host == null || host.isEmpty()) {
			return;
		}
		int number = port == null || port.isEmpty() ? 80 : Integer.parseInt(port.trim());
		found.put(scheme, new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, number)));
	}

	private static final class FixedSelector extends ProxySelector {
		private final Map<String, Proxy> proxies;

		FixedSelector(Map<String, Proxy> proxies) {
			this.proxies = proxies;
		}

		@Override
		public List<Proxy> select(URI uri) {
			Proxy proxy = uri == null ? null : proxies.get(uri.getScheme());
			return Collections.singletonList(proxy == null ? Proxy.NO_PROXY : proxy);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	}
}
