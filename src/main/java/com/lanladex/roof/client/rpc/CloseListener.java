package com.lanladex.roof.client.rpc;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Notes that the transport's channel closed: the calls still waiting for an answer, and any later
 * ones, fail with a network error, which tells the capabilities that the connection is gone.
 */
final class CloseListener implements ChannelFutureListener {
	private final RoofTcpClientTransport transport;

	CloseListener(RoofTcpClientTransport transport) {
		this.transport = transport;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		RoofTcpClientTransport.log.debug("connection to " + transport.client.getAddress() + " closed");
		transport.client.connectionLost(RoofTcpClientTransport.NETWORK_ERROR);
	}
}
