// Stand-in for the storage device's RPC server (part of the device stand-in): msgpack-rpc over
// TCP after the 4-byte protocol version swap. A call "index:capability.method" on an instance
// (or "index:method" on the connection) is decoded with the types of the project's own
// capability interface, run on the DeviceFolder services and answered [1, id, error, result];
// a RoofException answers with its error code.
package standin.device;

import com.lanladex.roof.client.rpc.MessagePackDecoder;
import com.lanladex.roof.client.rpc.ProtocolInitializationHandler;
import com.lanladex.roof.client.rpc.RoofMessagePack;
import com.lanladex.roof.client.rpc.template.PasswordTemplate;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.nas_config.Password;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.IRpcClient;
import com.lanladex.roof.rpc.Index;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;

final class DeviceRpcServer {

	final MessagePack msgpack = new RoofMessagePack();
	private final DeviceStandIn device;
	private final ServerBootstrap bootstrap = new ServerBootstrap(
			new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
	private final ChannelGroup channels = new DefaultChannelGroup();

	DeviceRpcServer(DeviceStandIn device) {
		this.device = device;
		msgpack.register(Password.class, new PasswordTemplate());
		bootstrap.setPipelineFactory(() -> Channels.pipeline(new VersionThenMessagePack(msgpack),
				new Connection(new DeviceFolder(device))));
	}

	void bind(SocketAddress address) {
		channels.add(bootstrap.bind(address));
	}

	void close() {
		channels.close().awaitUninterruptibly();
		bootstrap.releaseExternalResources();
	}

	/**
	 * The client's 4-byte protocol version, then one msgpack value at a time.
	 */
	static final class VersionThenMessagePack extends MessagePackDecoder {
		private boolean versionRead;

		VersionThenMessagePack(MessagePack msgpack) {
			super(msgpack);
		}

		@Override
		protected Object decode(ChannelHandlerContext ctx, Channel ch, ChannelBuffer buffer) throws Exception {
			if (!versionRead) {
				if (buffer.readableBytes() < 4) {
					return null;
				}
				if (buffer.readInt() != ProtocolInitializationHandler.PROTOCOL_VERSION) {
					ch.close();
					return null;
				}
				versionRead = true;
			}
			return super.decode(ctx, ch, buffer);
		}
	}

	/**
	 * One client connection: its login state and its instances.
	 */
	final class Connection extends SimpleChannelUpstreamHandler {
		private final DeviceFolder services;
		private final List<Class<?>> instances = new ArrayList<Class<?>>();

		Connection(DeviceFolder services) {
			this.services = services;
		}

		@Override
		public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
			channels.add(e.getChannel());
			ChannelBuffer version = ChannelBuffers.buffer(4);
			version.writeInt(ProtocolInitializationHandler.PROTOCOL_VERSION);
			e.getChannel().write(version);
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
			services.closeAll();
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			e.getChannel().close();
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			List<Value> request = ((Value) e.getMessage()).asArrayValue();
			if (request.get(0).asIntegerValue().getInt() != 0) {
				return;
			}
			Object result = null;
			int error = 0;
			try {
				result = call(request.get(2).asRawValue().getString(), request.get(3).asArrayValue());
			} catch (Exception ex) {
				error = ex instanceof RoofException && ((RoofException) ex).getErrorCode() != 0
						? ((RoofException) ex).getErrorCode() : -1;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Packer packer = msgpack.createPacker(out);
			packer.writeArrayBegin(4);
			packer.write(1);
			packer.write(request.get(1).asIntegerValue().getInt());
			if (error != 0) {
				packer.write(error);
			} else {
				packer.writeNil();
			}
			if (result == null) {
				packer.writeNil();
			} else {
				packer.write(result);
			}
			packer.writeArrayEnd();
			e.getChannel().write(ChannelBuffers.wrappedBuffer(out.toByteArray()));
		}

		private Object call(String method, List<Value> args) throws Exception {
			int colon = method.indexOf(':');
			int index = Integer.parseInt(method.substring(0, colon));
			String name = method.substring(Math.max(colon, method.lastIndexOf('.')) + 1);
			Class<?> iface = IRpcClient.class;
			if (method.indexOf('.') >= 0) {
				int instance = args.get(0).asIntegerValue().getInt();
				if (instance < 0 || instance >= instances.size()) {
					throw new com.lanladex.roof.fileio.exceptions.InvalidHandleException();
				}
				iface = instances.get(instance);
				args = args.subList(1, args.size());
			} else if (name.equals("instantiate")) {
				iface = services.capability(args.get(0).asRawValue().getString());
				instances.add(iface);
				return instances.size() - 1;
			} else if (name.equals("free")) {
				return 0;
			}
			Method declared = find(iface, index, name);
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = msgpack.convert(args.get(i), msgpack.lookup(declared.getGenericParameterTypes()[i]));
			}
			Object target = services.target(iface);
			for (Method m : target.getClass().getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == values.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, values);
					} catch (InvocationTargetException ex) {
						throw (Exception) ex.getCause();
					}
				}
			}
			throw new RoofException("no method " + method);
		}
	}

	/**
	 * The blocking form of the interface method at this index.
	 */
	static Method find(Class<?> iface, int index, String name) {
		for (Method m : iface.getMethods()) {
			Index i = m.getAnnotation(Index.class);
			if (i != null && i.value() == index && m.getName().equals(name)) {
				return m;
			}
		}
		throw new RoofException("no method " + index + ":" + name);
	}

	static String capabilityOf(Class<?> iface) {
		return iface.getAnnotation(Capability.class).value();
	}
}
