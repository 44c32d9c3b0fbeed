/*
 * Builds the pipeline for each discovery channel. Traffic passes through debug logging, the
 * decoder and the encoder, and ends at the manager's handler.
 */
package com.lanladex.roof.client.discovery;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.logging.InternalLogLevel;

final class DiscoveryPipelineFactory implements ChannelPipelineFactory {
	
	final JavaDiscoveryManager manager;
	
	DiscoveryPipelineFactory(JavaDiscoveryManager manager) {
		this.manager = manager;
	}

	@Override
	public final ChannelPipeline getPipeline() {
		// manager.handler is read each time a pipeline is built, so it must be set before binding.
		// Every channel then shares that one handler instance.
		return Channels.pipeline(new LoggingHandler(InternalLogLevel.DEBUG), new DiscoveryDecoder(),
				new DiscoveryEncoder(), manager.handler);
	}

}
