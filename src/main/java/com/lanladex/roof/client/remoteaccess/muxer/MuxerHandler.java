package com.lanladex.roof.client.remoteaccess.muxer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lanladex.roof.client.remoteaccess.muxer.messages.DataMessage;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.remoteaccess.IConnectionListener;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.jboss.netty.channel.local.DefaultLocalServerChannelFactory;
import org.jboss.netty.channel.local.LocalAddress;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * The handler which handles all muxer connections.
 */
public class MuxerHandler
	extends SimpleChannelHandler {
	
	private static final Logger log = LoggerFactory.getLogger(MuxerHandler.class);
	
	/**
	 * TCP ports are taken round-robin from this inclusive range.
	 */
	private static final int LOCAL_PORT_RANGE_START = 57000;
	private static final int LOCAL_PORT_RANGE_END = 57100;
	/**
	 * Static, so every MuxerHandler in the VM draws from the same port counter and local id
	 * counter.
	 */
	private static AtomicInteger localPorts = new AtomicInteger(LOCAL_PORT_RANGE_START);
	private static AtomicInteger localIds = new AtomicInteger();

	private IConnectionListener connectionListener;
	
	private ChannelFuture startupFuture;
	
	/**
	 * Slot number to the local channel that receives that slot's data; the admin handler fills it
	 * through mapSlot and removeSlot.
	 */
	private Map<Byte, Channel> slotMapping = Collections.synchronizedMap(new HashMap<Byte, Channel>());
	
	/**
	 * Bound server channels keyed by address, so removeLocalServer and shutdown can close them.
	 */
	private Map<SocketAddress, Channel> localServers = Collections.synchronizedMap(new HashMap<SocketAddress, Channel>());
	
	Channel forwardChannel;
	
	MuxerAdminHandler adminHandler;
	
	private ExecutorService localServerBossThreadPool;
	
	private ExecutorService localServerWorkerThreadPool;
	
	/**
	 * Fair lock that guards writeCondition; it exists only for the wait/signal on forward channel
	 * writability.
	 */
	private Lock writeLock = new ReentrantLock(true);
	
	private Condition writeCondition = this.writeLock.newCondition();
	
	@Override
	public void connectRequested(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Created on connect request, before channelConnected, so connectAdminChannel can pass it
		// to the admin handler; StartReply or reportError completes it.
		startupFuture = Channels.future(ctx.getChannel(), false);
		super.connectRequested(ctx, e);
	}
	
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		forwardChannel = ctx.getChannel();
		// forwardChannel is assigned first because the pipeline built for the admin connection
		// reads it.
		connectAdminChannel();
		super.channelConnected(ctx, e);
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Object msg = e.getMessage();
		if (!(msg instanceof DataMessage)) {
			// Thrown from messageReceived, Netty delivers this to exceptionCaught, which reports
			// it through reportError.
			throw new RuntimeException("invalid message " + msg);
		}
		DataMessage dataMsg = (DataMessage) msg;
		byte slot = dataMsg.getSlot();
		log.trace("got {} bytes for slot {}", dataMsg.getBuffer().readableBytes(), slot);
		Channel ch = slotMapping.get(slot);
		if (ch == null) {
			throw new RuntimeException("invalid slot " + slot);
		}
		// Forwards the payload buffer as-is to the slot's local channel, with no remote address.
		Channels.write(ch, dataMsg.getBuffer(), null);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		reportError(e.getCause());
	}
	
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		reportError(new RoofException("channel disconnected"));
	}
	
	/**
	 * Notifies the listener if one is set and fails the startup future; once that future has
	 * completed, it keeps its first result.
	 */
	private void reportError(Throwable cause) {
		IConnectionListener listener = this.connectionListener;
		if (listener != null) {
			listener.connectionError(cause instanceof RoofException ?
				(RoofException) cause : new RoofException(cause));
		}
		startupFuture.setFailure(cause);
	}

	final void mapSlot(byte slot, Channel channel) {
		slotMapping.put(slot, channel);
	}
	
	/**
	 * Closes and unmaps the slot's channel; the returned flag becomes the OK or GENERIC_ERROR
	 * status of a DisconnectReply.
	 */
	final boolean removeSlot(byte slot) {
		Channel channel = slotMapping.remove(slot);
		boolean status;
		if (channel == null) {
			status = false;
		} else {
			channel.close();
			status = true;
		}
		return status;
	}
	
	final boolean hasSlot(byte slot) {
		return slotMapping.containsKey(slot);
	}
	
	public Channel getForwardChannel() {
		return forwardChannel;
	}
	
	/**
	 * Tries to setup a server which listens on a newly chosen localhost port. Returns the bound
	 * address.
	 */
	public InetSocketAddress setupLocalhostServer(short remotePort) {
		assert adminHandler != null;
		// Both pools are created once, under this object's lock, and shared by every localhost
		// server of this muxer.
		synchronized (this) {
			if (localServerBossThreadPool == null) {
				localServerBossThreadPool = Executors.newCachedThreadPool();
				localServerWorkerThreadPool = Executors.newCachedThreadPool();
			}
		}
		ServerBootstrap localServer = new ServerBootstrap(
			new NioServerSocketChannelFactory(
				localServerBossThreadPool, localServerWorkerThreadPool, 4));
		localServer.setPipelineFactory(createServerPipelineFactory(remotePort));
		
		//try 100 times to open a port
		int tries = 100;
		
		while (true) {
			try {
				// Once the counter passes the end, for example p = 57101, the counter moves to
				// 57001 only if no other thread advanced it in the meantime, and this attempt uses
				// 57000.
				int p = localPorts.getAndIncrement();
				if (p > LOCAL_PORT_RANGE_END) {
					localPorts.compareAndSet(p + 1, LOCAL_PORT_RANGE_START + 1);
					p = LOCAL_PORT_RANGE_START;
				}
				InetSocketAddress addr = new InetSocketAddress("127.0.0.1", p);
				// A port already in use surfaces as a ChannelException caused by BindException.
				Channel c = localServer.bind(addr);
				localServers.put(addr, c);
				return addr;
			} catch (ChannelException e) {
				// Up to 100 binds are tried in total; any other cause, or the 100th bind failure,
				// is rethrown.
				tries--;
				if (e.getCause() instanceof BindException && tries > 0) {
					//Port in use, continue;
				} else {
					throw e;
				}
			}
		}
	}
	
	/**
	 * Sets up a Muxer conform LocalServer
	 */
	public LocalAddress setupLocalServer(short remotePort) {
		ServerBootstrap localServer = new ServerBootstrap(new DefaultLocalServerChannelFactory());
		localServer.setPipelineFactory(createServerPipelineFactory(remotePort));
		// Each in-VM server gets a fresh numeric id from the shared counter.
		LocalAddress addr = new LocalAddress(localIds.getAndIncrement());
		Channel c = localServer.bind(addr);
		localServers.put(addr, c);
		return addr;
	}
	
	/**
	 * Removes the local server which is bound to this address
	 */
	public boolean removeLocalServer(SocketAddress address) {
		Channel c = localServers.remove(address);
		if (c != null) {
			c.close();
		}
		return c != null;
	}
	
	/**
	 * returns the pipeline factory for local server connections
	 */
	private ChannelPipelineFactory createServerPipelineFactory(short remotePort) {
		return new LocalServerPipelineFactory(this, remotePort);
	}
	
	/**
	 * connects a portmapping for the initial admin channel
	 */
	private void connectAdminChannel() {
		adminHandler = new MuxerAdminHandler();
		adminHandler.setMuxer(this);
		adminHandler.setStartupFuture(startupFuture);
		// A remote port of 0 makes the accepted handler's requestConnect map slot 0 directly,
		// without sending a Connect message.
		LocalAddress remoteAddress = setupLocalServer((short)0);
		ClientBootstrap bootstrap = new ClientBootstrap(new DefaultLocalClientChannelFactory());
		bootstrap.setPipelineFactory(new AdminPipelineFactory(this));
		// The admin client's channelConnected then sends Start, and its StartReply completes
		// startupFuture.
		bootstrap.connect(remoteAddress);
	}
	
	public void shutdown() throws InterruptedException {
		// The admin side goes first: it writes Close and waits for it, then closes channels of
		// connect requests still pending.
		adminHandler.shutdown();
		// Iterating a synchronizedMap view requires holding the map's own lock.
		synchronized (localServers) {
			for (Channel c : localServers.values()) {
				c.close();
			}
		}
		synchronized (slotMapping) {
			for (Channel c : slotMapping.values()) {
				c.close();
			}
		}
		synchronized (this) {
			if(localServerBossThreadPool != null) {
				// Pools are only told to shut down; this call does not wait for their threads.
				localServerBossThreadPool.shutdown();
				localServerWorkerThreadPool.shutdown();
			}
		}
		// The forward channel is closed last, after every local channel that writes into it.
		forwardChannel.close();
	}
	
	public ChannelFuture getStartupFuture() {
		return startupFuture;
	}

	public void setConnectionListener(IConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
	{
		this.writeLock.lock();
		try {
			// signalAll must run with writeLock held; waiters are woken only when the channel is
			// writable again.
			if (this.forwardChannel.isWritable()) {
				this.writeCondition.signalAll();
			}
		} finally {
			this.writeLock.unlock();
		}
		super.channelInterestChanged(ctx, e);
	}

	/**
	 * waits until the forward channel is writable
	 * @throws TimeoutException if the channel does not become writable within the given time
	 */
	public void waitUntilWriteable(long timeoutMillis) throws InterruptedException, TimeoutException
	{
		this.writeLock.lock();
		try {
			// The loop rechecks writability after every wakeup, and each await restarts the full
			// timeout.
			while (!this.forwardChannel.isWritable()) {
				// await returns false when the time runs out without a signal, for example after
				// 60000 ms from MuxerAdminHandler.
				if (!this.writeCondition.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
					throw new TimeoutException();
				}
			}
		} finally {
			this.writeLock.unlock();
		}
	}
}
