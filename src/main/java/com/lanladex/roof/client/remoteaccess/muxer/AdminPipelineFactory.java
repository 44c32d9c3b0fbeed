/*
 * Builds the client-side pipeline for the muxer's admin connection. Each call creates a fresh TLV
 * decoder and encoder that share one muxer-admin serializer, followed by the muxer's single admin
 * handler. Incoming bytes are decoded into admin messages for that handler, and its replies are
 * encoded on the way out.
 */
package com.lanladex.roof.client.remoteaccess.muxer;

import com.lanladex.roof.client.remoteaccess.MarkerLenTLVDecoder;
import com.lanladex.roof.client.remoteaccess.MarkerLenTLVEncoder;
import com.lanladex.roof.client.remoteaccess.RemoteAccessSerializer;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

final class AdminPipelineFactory
	implements ChannelPipelineFactory
{
	
	final MuxerHandler muxer;
	
	AdminPipelineFactory(MuxerHandler muxer) {
		this.muxer = muxer;
	}
	
	@Override
	public final ChannelPipeline getPipeline() {
		TLVMessageSerializer remoteAccessAdminSerializer = RemoteAccessSerializer
			.getMuxerAdminSerializer();
		return Channels.pipeline(
			new MarkerLenTLVDecoder(
				(byte) 70, remoteAccessAdminSerializer, -4, true),
			new MarkerLenTLVEncoder(
				(byte) 70, remoteAccessAdminSerializer, -4, true),
			muxer.adminHandler);
	}
}
