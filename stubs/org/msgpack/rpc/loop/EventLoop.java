// Stand-in for msgpack-rpc (not served by Maven Central): what a session's transports and
// timers run on.
package org.msgpack.rpc.loop;

import java.util.concurrent.ScheduledExecutorService;

import org.msgpack.MessagePack;
import org.msgpack.rpc.Session;
import org.msgpack.rpc.config.TcpClientConfig;
import org.msgpack.rpc.transport.ClientTransport;

public abstract class EventLoop {

	private final ScheduledExecutorService scheduledExecutor;
	private final MessagePack messagePack;

	protected EventLoop(ScheduledExecutorService scheduledExecutor, MessagePack messagePack) {
		this.scheduledExecutor = scheduledExecutor;
		this.messagePack = messagePack;
	}

	public MessagePack getMessagePack() {
		return messagePack;
	}

	public ScheduledExecutorService getScheduledExecutor() {
		return scheduledExecutor;
	}

	public ClientTransport openTransport(TcpClientConfig config, Session session) {
		return openTcpTransport(config, session);
	}

	protected abstract ClientTransport openTcpTransport(TcpClientConfig config, Session session);

	public void shutdown() {
		scheduledExecutor.shutdownNow();
	}
}
