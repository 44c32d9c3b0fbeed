// Stand-in for the maker's network storage device (no device exists here): a discovery responder
// that answers each browse on 224.0.0.1 (at the run's own port, lanladex.discovery.port) with the
// device's info, sent from the device's own loopback address, and an RPC server (msgpack-rpc on
// port 18811 of that address) over a folder of this machine. Messages are read and written with
// the project's own discovery codec and msgpack values, and its remote-access port (DeviceTunnel),
// announced to the storage stand-in.
// A test picks a random 127.x.y.z so that parallel runs don't collide.
package standin.device;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.capabilities.Capabilities;
import com.lanladex.roof.client.discovery.DiscoveryDecoder;
import com.lanladex.roof.client.discovery.DiscoveryEncoder;
import com.lanladex.roof.client.discovery.messages.BrowseMessage;
import com.lanladex.roof.client.discovery.messages.DeviceInfo;
import com.lanladex.roof.client.discovery.messages.DiscoveryMessage;
import com.lanladex.roof.client.discovery.messages.HostId;
import com.lanladex.roof.client.discovery.messages.InfoMessage;
import com.lanladex.roof.client.discovery.messages.LeaveMessage;

import device.DeviceType;

import standin.storage.DeviceKinds;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.security.PublicKey;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.DatagramChannel;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;

public class DeviceStandIn {

	final DeviceId deviceId;
	final String name;
	final File folder;
	final InetAddress address;
	/** The storage service's key that signs users' certificates; null accepts none. */
	volatile PublicKey issuerKey;
	/** The one local account (login, password) that password login accepts. */
	volatile String login = "admin";
	volatile String password = "admin";

	private DeviceRpcServer rpc;
	private DeviceTunnel tunnel;
	private InetSocketAddress remoteAddress;
	/** Whether the device answers browses: off, it is reached from outside alone. */
	private volatile boolean discoverable = true;
	private DatagramChannel listen;
	private DatagramChannel send;
	private ConnectionlessBootstrap udp;
	private short sequence;
	private final Set<SocketAddress> browsers = new CopyOnWriteArraySet<SocketAddress>();

	public DeviceStandIn(DeviceId deviceId, String name, File folder, InetAddress address) {
		this.deviceId = deviceId;
		this.name = name;
		this.folder = folder;
		this.address = address;
	}

	public void setIssuerKey(PublicKey issuerKey) {
		this.issuerKey = issuerKey;
	}

	public void setAccount(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public void setDiscoverable(boolean discoverable) {
		this.discoverable = discoverable;
	}

	/** Where the remote-access port listens. */
	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public InetAddress getAddress() {
		return address;
	}

	public DeviceId getDeviceId() {
		return deviceId;
	}

	/**
	 * Starts the RPC server, then the discovery responder.
	 */
	public DeviceStandIn start() throws Exception {
		rpc = new DeviceRpcServer(this);
		rpc.bind(new InetSocketAddress(address, Capabilities.RPC_PORT));
		tunnel = new DeviceTunnel(this);
		remoteAddress = tunnel.bind();
		DeviceKinds.online(deviceId, remoteAddress);
		udp = new ConnectionlessBootstrap(new OioDatagramChannelFactory(Executors.newCachedThreadPool()));
		udp.setOption("reuseAddress", true);
		udp.setOption("bufferFactory", new HeapChannelBufferFactory(java.nio.ByteOrder.LITTLE_ENDIAN));
		udp.setPipelineFactory(() -> Channels.pipeline(new DiscoveryDecoder(), new DiscoveryEncoder(), new BrowseAnswer()));
		send = (DatagramChannel) udp.bind(new InetSocketAddress(address, 0));
		// An answer goes to the browser's port, which every browser on this machine binds, and
		// reaches only one of them: the run's own discovery port (lanladex.discovery.port, a free
		// one) keeps other runs' browsers from taking it.
		if (System.getProperty("lanladex.discovery.port") == null) {
			try (DatagramSocket free = new DatagramSocket(0)) {
				System.setProperty("lanladex.discovery.port", String.valueOf(free.getLocalPort()));
			}
		}
		InetSocketAddress group = new InetSocketAddress("224.0.0.1", Integer.getInteger("lanladex.discovery.port"));
		// Bound to the group address, so that unicast to the port goes to the browsers alone.
		listen = (DatagramChannel) udp.bind(group);
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isUp() && ni.supportsMulticast() && !ni.isLoopback()) {
				listen.joinGroup(group, ni).await();
			}
		}
		return this;
	}

	/**
	 * Says goodbye to the browsers and closes both servers.
	 */
	public void stop() {
		for (SocketAddress browser : browsers) {
			answer(new LeaveMessage(), browser).awaitUninterruptibly();
		}
		browsers.clear();
		listen.close().awaitUninterruptibly();
		send.close().awaitUninterruptibly();
		rpc.close();
		DeviceKinds.online(deviceId, null);
		tunnel.close();
		udp.releaseExternalResources();
	}

	/**
	 * Java's multicast sockets take only what arrives on the interfaces they joined, and a packet
	 * from a loopback address goes out on the loopback interface alone; so the device answers each
	 * browser directly, where the real device answers on the group.
	 */
	private synchronized ChannelFuture answer(Object message, SocketAddress browser) {
		DiscoveryMessage reply = new DiscoveryMessage(new HostId(deviceId), ++sequence);
		reply.addMessage(message);
		return send.write(reply, browser);
	}

	/**
	 * Every browse from another host gets the device's info.
	 */
	final class BrowseAnswer extends SimpleChannelUpstreamHandler {
		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			if (e.getMessage() instanceof DiscoveryMessage) {
				DiscoveryMessage m = (DiscoveryMessage) e.getMessage();
				if (!discoverable || m.getHostId().equals(new HostId(deviceId))) {
					return;
				}
				for (Object o : m.getMessages()) {
					if (o instanceof BrowseMessage) {
						browsers.add(e.getRemoteAddress());
						answer(new InfoMessage(new DeviceInfo[] { new DeviceInfo(DeviceType.NAS, name, deviceId) }),
								e.getRemoteAddress());
					}
				}
			}
		}
	}
}
