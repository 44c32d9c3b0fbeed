package com.lanladex.roof.client.rpc;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Hands a new channel to the transport, or tries to connect again until the configured number of
 * attempts is used up; the queued calls then fail by their timeout.
 */
final class ReconnectListener implements ChannelFutureListener {
	private final RoofTcpClientTransport transport;

	ReconnectListener(RoofTcpClientTransport transport) {
		this.transport = transport;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		if (future.isSuccess()) {
			transport.connecting = 0;
			transport.channelConnected(future.getChannel());
		} else if (transport.connecting < transport.reconnectionLimit) {
			transport.connecting++;
			transport.startConnection();
		} else {
			RoofTcpClientTransport.log.warn("could not connect to " + transport.client.getAddress(), future.getCause());
		}
	}
}
