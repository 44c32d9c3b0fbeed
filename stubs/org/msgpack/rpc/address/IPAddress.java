// Stand-in for msgpack-rpc (not served by Maven Central): a TCP address.
package org.msgpack.rpc.address;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class IPAddress extends Address {

	private final InetSocketAddress address;

	public IPAddress(InetSocketAddress address) {
		this.address = address;
	}

	@Override
	public SocketAddress getSocketAddress() {
		return address;
	}
}
