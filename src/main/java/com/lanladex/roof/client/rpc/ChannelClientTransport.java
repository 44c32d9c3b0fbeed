/*
 * Adapts a connected Netty channel to msgpack-rpc's ClientTransport, so RpcChannelHandler can hand
 * it to RpcMessageHandler with each received value.
 */
package com.lanladex.roof.client.rpc;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

import org.msgpack.rpc.transport.ClientTransport;

final class ChannelClientTransport implements ClientTransport {
	private Channel channel;

	ChannelClientTransport(Channel ch) {
		this.channel = ch;
	}

	@Override
	public final void sendMessage(Object msg) {
		Channels.write(channel, msg, null);
	}

	@Override
	public final void close() {
		channel.close();
	}

	final Channel getChannel() {
		return channel;
	}
}
