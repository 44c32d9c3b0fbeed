// Stand-in for msgpack-rpc (not served by Maven Central): settings of a TCP client session.
package org.msgpack.rpc.config;

import java.util.HashMap;
import java.util.Map;

public class TcpClientConfig {

	private int requestTimeout = 30;
	private int reconnectionLimit = 5;
	private final Map<String, Object> options = new HashMap<String, Object>();

	/**
	 * Seconds after which an unanswered call fails.
	 */
	public void setRequestTimeout(int seconds) {
		this.requestTimeout = seconds;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public int getReconnectionLimit() {
		return reconnectionLimit;
	}

	/**
	 * Channel options for the transport's bootstrap.
	 */
	public Map<String, Object> getOptions() {
		return options;
	}
}
