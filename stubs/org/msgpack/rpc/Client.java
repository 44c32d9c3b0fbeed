// Stand-in for msgpack-rpc (not served by Maven Central): a session that a client opens.
package org.msgpack.rpc;

import org.msgpack.rpc.address.Address;
import org.msgpack.rpc.config.TcpClientConfig;
import org.msgpack.rpc.loop.EventLoop;

public class Client extends Session {

	public Client(Address address, TcpClientConfig config, EventLoop loop) {
		super(address, config, loop);
	}
}
