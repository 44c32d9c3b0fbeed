/*
 * Runs a relay handshake before the handlers above learn of the connection. On connect it writes a
 * RelayInitMessage instead of passing the event up. When the RelayInitReply arrives it removes the
 * relay codec and itself, then either throws on a nonzero error or fires channelConnected
 * upstream.
 */
package com.lanladex.roof.client.remoteaccess.relay;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.exception.RoofException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class RelayInitiator extends SimpleChannelHandler {

	/**
	 * Volatile so a write on one thread is seen by event handling on another; once true, messages
	 * pass upstream unchanged.
	 */
	volatile private boolean handshakeComplete=false;
	private DeviceId deviceId;
	private long sessionId;

	public RelayInitiator(DeviceId deviceId,
			long sessionId) {
		super();
		this.deviceId = deviceId;
		this.sessionId = sessionId;
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) {
		RelayInitMessage message = new RelayInitMessage(deviceId, sessionId);
        Channels.write(ctx, Channels.future(ctx.getChannel(), false), message, null);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		if (handshakeComplete) {
			super.messageReceived(ctx, e);
			return;
		}
			
		// Before the handshake, any other message is neither forwarded nor handled.
		if (e.getMessage() instanceof RelayInitReply) {
			handshakeComplete = true;
			
			// the relay handshake is done: drop the relay codec and this handler
			ctx.getPipeline().remove("relay-decoder");
			ctx.getPipeline().remove("relay-encoder");
			ctx.getPipeline().remove(this);

			RelayInitReply reply = (RelayInitReply) e.getMessage();
			if (reply.getError() != 0) {
				// By this point the relay handlers are already gone and no channelConnected has
				// been fired.
				throw new RoofException("received error "+reply.getError()+" in relay init reply");
			}
			Channels.fireChannelConnected(ctx, e.getRemoteAddress());
		}
	}

}
