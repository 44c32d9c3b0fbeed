/*
 * Channel future listener that closes the future's channel once the operation completes. The
 * outcome is not checked, so the channel is closed after failures too.
 */
package com.lanladex.roof.client.discovery;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class ReplyCompletionListener implements ChannelFutureListener {
	
	final DiscoveryHandler handler;
	
	ReplyCompletionListener(DiscoveryHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		future.getChannel().close();
	}

}
