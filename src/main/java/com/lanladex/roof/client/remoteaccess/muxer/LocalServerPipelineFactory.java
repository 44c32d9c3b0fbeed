/*
 * Creates one pipeline per connection accepted by a local server, holding only a new
 * LocalServerHandler for the remote port fixed when the server was set up.
 */
package com.lanladex.roof.client.remoteaccess.muxer;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

final class LocalServerPipelineFactory
	implements ChannelPipelineFactory
{
	
	final MuxerHandler muxer;
	private final short remotePort;
	
	LocalServerPipelineFactory(MuxerHandler muxer, short remotePort) {
		this.muxer = muxer;
		this.remotePort = remotePort;
	}
	
	@Override
	public final ChannelPipeline getPipeline() {
		// forwardChannel and adminHandler are read at accept time, not at construction, so they
		// must already be set when the first client connects.
		return Channels.pipeline(new LocalServerHandler(
			muxer.forwardChannel, muxer.adminHandler, remotePort));
	}
}
