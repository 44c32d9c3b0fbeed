/*
 * Pipeline handler that creates a ChannelClientTransport when the channel opens. It passes each
 * decoded msgpack Value to RpcMessageHandler with that transport and forwards other messages
 * upstream. It also lets senders block in awaitWritable, using itself as the monitor.
 */
package com.lanladex.roof.client.rpc;

import java.util.concurrent.TimeoutException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import sys.Time;

import org.msgpack.rpc.transport.RpcMessageHandler;
import org.msgpack.type.Value;

class RpcChannelHandler extends SimpleChannelUpstreamHandler {
	private RpcMessageHandler rpcHandler;
	ChannelClientTransport transport;

	RpcChannelHandler(RpcMessageHandler rpcHandler) {
		this.rpcHandler = rpcHandler;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
		this.transport = new ChannelClientTransport(e.getChannel());
		ctx.sendUpstream(e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Object msg = e.getMessage();
		if (!(msg instanceof Value)) {
			ctx.sendUpstream(e);
			return;
		}
		Value value = (Value) msg;
		this.rpcHandler.handleMessage(transport, value);
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
		synchronized (this) {
			// Wakes threads in awaitWritable so they recheck whether the channel is open.
			notifyAll();
		}
	}

	public final void awaitWritable() throws InterruptedException, TimeoutException {
		// Passes a 60 000 ms limit and the open-channel condition, with this handler as the
		// monitor that channelInterestChanged notifies.
		Time.waitUntil(this, 60 * 1000, new ChannelOpenCondition(this));
	}

}
