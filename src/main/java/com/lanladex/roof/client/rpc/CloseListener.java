package com.lanladex.roof.client.rpc;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Notes that the transport's channel closed.
 */
final class CloseListener implements ChannelFutureListener {
	private final RoofTcpClientTransport transport;

	CloseListener(RoofTcpClientTransport transport) {
		this.transport = transport;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		RoofTcpClientTransport.log.debug("connection to " + transport.client.getAddress() + " closed");
	}
}
