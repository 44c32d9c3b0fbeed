/*
 * Finishes the secure tunnel handshake once the write of the encryption start message completes.
 * On success it fires channelConnected upstream with the hello reply's remote address and only
 * then marks the initiator's tunnelFuture successful. On failure it hands the write's cause to
 * tunnelFuture instead.
 */
package com.lanladex.roof.client.remoteaccess.tunnel;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

final class TunnelFutureListener implements ChannelFutureListener {
    public final void operationComplete(ChannelFuture future) {
        if (future.isSuccess()) {
            Channels.fireChannelConnected(context, messageEvent.getRemoteAddress());
            initiator.tunnelFuture.setSuccess();
            return;
        }
        initiator.tunnelFuture.setFailure(future.getCause());
    }

    private final ChannelHandlerContext context;
    private final MessageEvent messageEvent;
    final SecureTunnelInitiator initiator;

    TunnelFutureListener(SecureTunnelInitiator initiator, ChannelHandlerContext ctx,
                         MessageEvent e) {
        this.initiator = initiator;
        this.context = ctx;
        this.messageEvent = e;
    }
}
