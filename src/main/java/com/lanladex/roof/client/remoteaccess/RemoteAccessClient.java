/*
 * Opens a TCP connection to a remote device, either direct or through a relay, and then maps
 * remote ports to local socket servers through a MuxerHandler. Each connect builds a new muxer and
 * pipeline factory, installs the factory on the shared bootstrap and blocks until the muxer's
 * startup future completes. The mapping methods use the latest muxer, so they are only usable
 * after connect has run. The certificate and own device id are read when the factory is built, so
 * their setters must run before connecting.
 */
package com.lanladex.roof.client.remoteaccess;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.client.remoteaccess.muxer.MuxerHandler;
import com.lanladex.roof.remoteaccess.IConnectionListener;
import com.lanladex.roof.remoteaccess.IRemoteAccessClient;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;

import org.jboss.netty.logging.InternalLoggerFactory;
import org.jboss.netty.logging.Slf4JLoggerFactory;

import org.jboss.netty.channel.ChannelFactory;

import org.jboss.netty.handler.execution.OrderedDownstreamThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAccessClient implements IRemoteAccessClient {
		
	private final static String TCP_NO_DELAY = "tcpNoDelay";
	/**
	 * Shared by every connect call; each call replaces its pipeline factory and options.
	 */
	private ClientBootstrap bootstrap;
	private MuxerHandler muxer;
	
	private final static Logger log = LoggerFactory.getLogger(RemoteAccessClient.class);
	
	private OrderedDownstreamThreadPoolExecutor downstreamExecutor;
	private ByteBlob certificate;
	private IConnectionListener connectionListener;
	private DeviceId ownDeviceId;

	public RemoteAccessClient(ChannelFactory channelFactory) {
		this.bootstrap = new ClientBootstrap(channelFactory);
		// One ordered downstream executor, with a single core thread, is handed to every pipeline
		// this client builds.
		this.downstreamExecutor = new OrderedDownstreamThreadPoolExecutor(1);
		// Switches Netty's global logging factory to SLF4J for the whole process.
		InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
	}
	
	public void setCertificate(ByteBlob cert) {
		this.certificate = cert;
	}
	
	public void setOwnDeviceId(DeviceId did) {
		this.ownDeviceId = did;
	}

	@Override
	public boolean connect(InetAddress remoteAddress, int remotePort, PrivateKey pk) throws InterruptedException {
		log.info("connecting to "+remoteAddress+":"+remotePort);
		this.muxer = new MuxerHandler();
		// Copies the current listener into the new muxer; setConnectionListener also updates that
		// muxer later.
		this.muxer.setConnectionListener(this.connectionListener);
		return connect(remoteAddress, remotePort, new RemoteAccessPipelineFactory(this.certificate, pk, this.muxer));
	}
	
	@Override
	public boolean connectRelayed(InetAddress relayAddress, int relayPort, long relaySessionId, PrivateKey pk) throws InterruptedException {
		log.info("connecting relayed to "+relayAddress+":"+relayPort);
		this.muxer = new MuxerHandler();
		this.muxer.setConnectionListener(this.connectionListener);
		// Uses whatever setOwnDeviceId stored, null if it was never called.
		return connect(relayAddress, relayPort, new RemoteAccessPipelineFactory(this.certificate, pk, this.muxer, relaySessionId,ownDeviceId));		
	}

	private boolean connect(InetAddress remoteAddress, int remotePort, RemoteAccessPipelineFactory pipelineFactory) throws InterruptedException {
		
		pipelineFactory.setDownstreamExecutor(this.downstreamExecutor);
		
		this.bootstrap.setPipelineFactory(pipelineFactory);
		// 1 MiB send buffer; tcpNoDelay turns off Nagle's algorithm, so small frames are sent at
		// once.
		this.bootstrap.setOption("sendBufferSize", 1048576L);
		this.bootstrap.setOption(TCP_NO_DELAY, true);
        // The connect future is not awaited; success comes from the muxer's startup future, waited
        // on with no timeout.
        this.bootstrap.connect(new InetSocketAddress(remoteAddress, remotePort));
        this.muxer.getStartupFuture().await();
        return this.muxer.getStartupFuture().isSuccess();
	}

	@Override
	public SocketAddress mapRemotePortToLocalhost(int remotePort) {
		// The cast keeps the low 16 bits, so port 40000 is passed as -25536.
		return this.muxer.setupLocalhostServer((short)remotePort);		
	}

	@Override
	public SocketAddress mapRemotePortToInternalAddress(int remotePort) {
		return this.muxer.setupLocalServer((short)remotePort);		
	}

	@Override
	public boolean unmapRemotePortMapping(SocketAddress localAddress) {
		return this.muxer.removeLocalServer(localAddress);
	}

	@Override
	public void dispose() throws InterruptedException {
		// The local copy makes the null check and the call use the same muxer reference.
		MuxerHandler muxer = this.muxer;
		if(muxer != null) {
			muxer.shutdown();
		}
		
		// Runs even if no connection was made.
		this.downstreamExecutor.shutdown();
	}

	@Override
	public void setConnectionListener(IConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
		// Applies the listener to an already created muxer as well as to future ones.
		MuxerHandler muxer = this.muxer;
		if(muxer != null) {
			muxer.setConnectionListener(connectionListener);
		}
	}
}
