package com.lanladex.roof.client.rpc;

import java.net.SocketAddress;

import local.LocalSocketAddress;

import org.msgpack.rpc.address.Address;

/**
 * Lets a LocalSocketAddress serve as a msgpack-rpc Address. RoofTcpClientTransport checks for this
 * type to pick the local channel factory instead of the TCP one.
 */
public class LocalAddressWrapper extends Address {

	private LocalSocketAddress address;
	
	public LocalAddressWrapper(LocalSocketAddress address) {
		this.address = address;
	}
	
	
	@Override
	public SocketAddress getSocketAddress() {
		
		return address;
	}

}
