/*
 * Client transport that connects lazily. The first sendMessage with no channel queues the message
 * and starts a connect, later sends queue behind it, and channelConnected flushes the queue in
 * order. Once a channel exists, each send waits for it to be open and then writes directly. Local
 * addresses get the in-process channel factory and others the TCP one, both using the MessagePack
 * pipeline.
 */
package com.lanladex.roof.client.rpc;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.bootstrap.ClientBootstrap;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.Channels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.msgpack.rpc.Client;
import org.msgpack.rpc.config.TcpClientConfig;
import org.msgpack.rpc.transport.ClientTransport;
import org.msgpack.rpc.transport.RpcMessageHandler;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class RoofTcpClientTransport implements ClientTransport {

	private static final String TCP_NO_DELAY = "tcpNoDelay";
	final static Logger log = LoggerFactory.getLogger(RoofTcpClientTransport.class);
	/** The device's code of a network error (NetworkErrorException). */
	static final Value NETWORK_ERROR = ValueFactory.createIntegerValue(5003);

	final Client client;
	
	/**
	 * Guards channel, messageHandler and pendingMessages. pendingMessages is non-null from the
	 * first queued message until channelConnected.
	 */
	private final Object lock = new Object();

	private final ClientBootstrap bootstrap;
	private final ChannelFutureListener connectListener;
	private final ChannelFutureListener closeListener;

	private ArrayList<Object> pendingMessages;

	private Channel channel;
	private RpcChannelHandler messageHandler;
	int connecting = 0;
	int reconnectionLimit;

	RoofTcpClientTransport(TcpClientConfig config, Client client, RoofEventLoop eventLoop) {
		this.connectListener = new ReconnectListener(this);
		this.closeListener = new CloseListener(this);
		this.client = client;
		this.reconnectionLimit = config.getReconnectionLimit();

		RpcMessageHandler msgHandler = new RpcMessageHandler(client);
		ChannelFactory factory;
		if(client.getAddress() instanceof LocalAddressWrapper){
			factory = eventLoop.getLocalClientFactory();
		}else{
			factory = eventLoop.getClientFactory();
		}

		this.bootstrap = new ClientBootstrap(factory);
		this.bootstrap.setPipelineFactory(new MessagePackPipelineFactory(eventLoop.getMessagePack(), msgHandler));

		Map<String, Object> opts = config.getOptions();
		// tcpNoDelay defaults to true, but only when the config options do not set it. The config
		// options are applied first, then the default is added.
		this.bootstrap.setOptions(opts);

		setIfNotPresent(opts, TCP_NO_DELAY, Boolean.TRUE, this.bootstrap);
	}

	@Override
	public void sendMessage(Object msg) {
		synchronized (this.lock) {
			if (this.channel == null) {
				if (this.pendingMessages == null) {
					this.pendingMessages = new ArrayList<Object>();
					this.pendingMessages.add(msg);
					startConnection();
				} else {
					this.pendingMessages.add(msg);
				}
				return;
			}
		}
		try {
			// Waits for the channel to be open. On interrupt the flag is restored, on timeout a
			// warning is logged, and in either case the message is not written.
			this.messageHandler.awaitWritable();
			Channels.write(this.channel, msg, null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (TimeoutException e) {
			log.warn("could not send message", e);
		}
	}

	@Override
	public void close() {
		// Does nothing if no connection has completed, since channel stays null until then.
		Channel c;
		synchronized (this.lock) {
			c = this.channel;
		}
		if (c != null) {
			c.close();
		}
	}

	final void startConnection() {
		// The connect result goes to connectListener; this method does not set channel itself.
		ChannelFuture future = this.bootstrap.connect(this.client.getAddress().getSocketAddress());
		future.addListener(this.connectListener);
	}

	final void channelConnected(Channel c) {
		synchronized (this.lock) {
			this.channel = c;
			this.messageHandler = (RpcChannelHandler) c.getPipeline().getContext(RpcChannelHandler.class).getHandler();
			c.getCloseFuture().addListener(this.closeListener);
			// Flushing under the same lock that sets channel means a sender that sees the channel
			// writes only after all queued messages.
			for (Object msg : this.pendingMessages) {
				Channels.write(c, msg, null);
			}
			this.pendingMessages = null;
		}
	}

	private static void setIfNotPresent(Map<String, Object> m, String key, Object value, ClientBootstrap b) {
		if (!m.containsKey(key)) {
			b.setOption(key, value);
		}
		
	}

}
