// Stand-in for msgpack-rpc (not served by Maven Central): an event loop on netty 3 NIO sockets.
package org.msgpack.rpc.loop.netty;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.msgpack.MessagePack;
import org.msgpack.rpc.loop.EventLoop;

public abstract class NettyEventLoop extends EventLoop {

	private final ExecutorService bossExecutor;
	private final ExecutorService workerExecutor;
	private ChannelFactory clientFactory;

	public NettyEventLoop(ExecutorService bossExecutor, ExecutorService workerExecutor,
			ScheduledExecutorService scheduledExecutor, MessagePack messagePack) {
		super(scheduledExecutor, messagePack);
		this.bossExecutor = bossExecutor;
		this.workerExecutor = workerExecutor;
	}

	public synchronized ChannelFactory getClientFactory() {
		if (clientFactory == null) {
			clientFactory = new NioClientSocketChannelFactory(bossExecutor, workerExecutor);
		}
		return clientFactory;
	}
}
