package com.lanladex.roof.client.rpc;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Hands a new channel to the transport, or tries to connect again after a delay until the
 * configured number of attempts is used up; the queued calls then fail with a network error.
 */
final class ReconnectListener implements ChannelFutureListener {
	static final long RECONNECT_DELAY_MS = 1000;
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
			transport.client.getEventLoop().getScheduledExecutor().schedule(new Runnable() {
				@Override
				public void run() {
					transport.startConnection();
				}
			}, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
		} else {
			RoofTcpClientTransport.log.warn("could not connect to " + transport.client.getAddress(), future.getCause());
			transport.client.connectionLost(RoofTcpClientTransport.NETWORK_ERROR);
		}
	}
}
