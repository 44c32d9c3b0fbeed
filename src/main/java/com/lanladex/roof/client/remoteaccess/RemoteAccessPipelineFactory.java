/*
 * Builds a Netty pipeline per channel: relay framing and the relay handshake when relayed, then
 * secure-tunnel framing, the tunnel handshake and encryption, an execution handler for downstream
 * events, and finally muxer decoding, encoding and the muxer handler passed in. Both framing
 * layers share the secure-tunnel serializer but differ in marker byte and length offset. The relay
 * handlers, when present, are added first and so sit closest to the socket. setDownstreamExecutor
 * must be called before getPipeline, since the execution handler takes the executor stored at that
 * moment.
 */
package com.lanladex.roof.client.remoteaccess;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.client.remoteaccess.muxer.MuxerDecoder;
import com.lanladex.roof.client.remoteaccess.muxer.MuxerEncoder;
import com.lanladex.roof.client.remoteaccess.muxer.MuxerHandler;
import com.lanladex.roof.client.remoteaccess.relay.RelayInitiator;
import com.lanladex.roof.client.remoteaccess.tunnel.EncryptionHandler;
import com.lanladex.roof.client.remoteaccess.tunnel.SecureTunnelInitiator;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;

import java.util.concurrent.Executor;

import org.jboss.netty.handler.execution.ExecutionHandler;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.DefaultChannelPipeline;

public class RemoteAccessPipelineFactory implements ChannelPipelineFactory {
	
	private Executor downstreamExecutor;
	
	public final static String TUNNEL_DECODER = "tunnel-decoder";
	public final static String TUNNEL_ENCODER = "tunnel-encoder";
	public final static String RELAY_DECODER = "relay-decoder";
	public final static String RELAY_ENCODER = "relay-encoder";
	
	/**
	 * Set only by the relayed constructor.
	 */
	private boolean relayed = false;

	private ByteBlob cert;
	private PrivateKey pk;
	private MuxerHandler muxer;
	private long relaySessionId;
	private DeviceId ownDeviceId;

	public RemoteAccessPipelineFactory(ByteBlob cert, PrivateKey pk, MuxerHandler muxer) {
		this.cert = cert;
		this.pk = pk;
		this.muxer = muxer;
	}
	
	public RemoteAccessPipelineFactory(ByteBlob cert, PrivateKey pk, MuxerHandler muxer, long relaySessionId,DeviceId ownDeviceId) {
		this(cert, pk, muxer);
		this.relaySessionId = relaySessionId;
		this.ownDeviceId = ownDeviceId;
		this.relayed=true;
	}

	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = new DefaultChannelPipeline();
		
		TLVMessageSerializer secureTunnelSerializer = RemoteAccessSerializer.getSecureTunnelSerializer();
		
		if(this.relayed) {
			// relay protocol
            pipeline.addLast(RELAY_DECODER, new MarkerLenTLVDecoder((byte)1, secureTunnelSerializer, 0));
            pipeline.addLast(RELAY_ENCODER, new MarkerLenTLVEncoder((byte)1, secureTunnelSerializer, 0));
            // Gets the own device id and relay session id given to the relayed constructor.
            pipeline.addLast("relay-initiator", new RelayInitiator(ownDeviceId,relaySessionId));
		}
		
		// add secure tunnel handlers
		pipeline.addLast(TUNNEL_DECODER, new MarkerLenTLVDecoder((byte)94, secureTunnelSerializer, -1));
		pipeline.addLast(TUNNEL_ENCODER, new MarkerLenTLVEncoder((byte)94, secureTunnelSerializer, -1));
		pipeline.addLast("tunnel-initiator", new SecureTunnelInitiator(this.cert, this.pk));
		pipeline.addLast("encryption", new EncryptionHandler());
		
		// Downstream-only: writes from the muxer side are handed to the executor, while upstream
		// events stay on the I/O thread.
		pipeline.addLast("executor", new ExecutionHandler(this.downstreamExecutor, true, false));
		
		pipeline.addLast("muxer-decoder", new MuxerDecoder());
		pipeline.addLast("muxer-encoder", new MuxerEncoder());

		// The same muxer instance goes into every pipeline this factory builds.
		pipeline.addLast("muxer", muxer);

		return pipeline;
	}

	public void setDownstreamExecutor(Executor exec) {
		this.downstreamExecutor = exec;
	}
 }
