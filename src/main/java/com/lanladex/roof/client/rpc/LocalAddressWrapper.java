package com.lanladex.roof.client.rpc;

import java.net.SocketAddress;

import org.jboss.netty.channel.local.LocalAddress;

import org.msgpack.rpc.address.Address;

/**
 * Lets a LocalAddress serve as a msgpack-rpc Address. RoofTcpClientTransport checks for this
 * type to pick the local channel factory instead of the TCP one.
 */
public class LocalAddressWrapper extends Address {

	private LocalAddress address;
	
	public LocalAddressWrapper(LocalAddress address) {
		this.address = address;
	}
	
	
	@Override
	public SocketAddress getSocketAddress() {
		
		return address;
	}

}
