/*
 * Runs a version handshake before the RPC pipeline sees any data. On connect it writes the 4-byte
 * protocol version, and the caller's connect future completes only when the peer's first message
 * carries the same version. It then removes itself and its frame decoder and passes the rest of
 * the buffer upstream.
 */
package com.lanladex.roof.client.rpc;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.DownstreamChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class ProtocolInitializationHandler extends SimpleChannelHandler {

	public final static int PROTOCOL_VERSION = 1;

	private ChannelFuture connectFuture;

	@Override
	public void connectRequested(ChannelHandlerContext ctx, ChannelStateEvent e) {
		connectFuture = e.getFuture();
		// The caller's future is kept back and a fresh one goes downstream, so the raw connect no
		// longer completes it.
		ChannelFuture future = Channels.future(e.getChannel(), false);
		ctx.sendDownstream(new DownstreamChannelStateEvent(e.getChannel(), future, e.getState(), e.getValue()));
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		ChannelBuffer buffer = ChannelBuffers.buffer(4);
		buffer.writeInt(PROTOCOL_VERSION);
		ChannelFuture f = Channels.future(ctx.getChannel(), false);
		Channels.write(ctx, f, buffer, null);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		ChannelBuffer b = (ChannelBuffer) e.getMessage();
		int version = b.readInt();
		if (version != PROTOCOL_VERSION) {
			Exception ex = new Exception("rpc protocol version mismatch");
			connectFuture.setFailure(ex);
			throw ex;

		}
		// Both handlers are removed before forwarding, so bytes after the version reach the normal
		// decoders.
		ctx.getPipeline().remove("protocol-initialization-frame-decoder");
		ctx.getPipeline().remove(this);
		Channels.fireMessageReceived(ctx, b);
		connectFuture.setSuccess();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		connectFuture.setFailure(e.getCause());
		super.exceptionCaught(ctx, e);
	}

}
