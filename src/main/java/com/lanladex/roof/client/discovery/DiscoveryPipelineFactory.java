package com.lanladex.roof.client.discovery;

import channel.ChannelPipeline;
import channel.ChannelPipelineFactory;
import channel.Pipelines;
import handlers.LoggingHandler;
import loglevel.Level;

final class DiscoveryPipelineFactory implements ChannelPipelineFactory {
	
	final JavaDiscoveryManager manager;
	
	DiscoveryPipelineFactory(JavaDiscoveryManager manager) {
		this.manager = manager;
	}

	@Override
	public final ChannelPipeline getPipeline() {
		// All pipelines share manager.handler as it stands when the pipeline is created, so
		// start() sets it before binding.
		return Pipelines.create(new LoggingHandler(Level.DEBUG), new DiscoveryDecoder(),
				new DiscoveryEncoder(), manager.handler);
	}

}
