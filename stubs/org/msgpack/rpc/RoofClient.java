// The device connection's msgpack-rpc client, beside the msgpack-rpc stand-in.
package org.msgpack.rpc;

import org.msgpack.rpc.address.Address;
import org.msgpack.rpc.config.TcpClientConfig;
import org.msgpack.rpc.loop.EventLoop;

public class RoofClient extends Client {

	public RoofClient(Address address, TcpClientConfig config, EventLoop loop) {
		super(address, config, loop);
	}
}
