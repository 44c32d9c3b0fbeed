// Stand-in for msgpack-rpc (not served by Maven Central): where a session connects to.
package org.msgpack.rpc.address;

import java.net.SocketAddress;

public abstract class Address {

	public abstract SocketAddress getSocketAddress();

	@Override
	public String toString() {
		return String.valueOf(getSocketAddress());
	}
}
