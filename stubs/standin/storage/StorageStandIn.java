package standin.storage;

import app.common.BufferWriter;
import app.common.HelloMessage;
import app.common.PartitionKey;
import app.common.RoutedMessage;
import app.security.SymmetricKey;
import com.lanladex.common.security.provider.CryptoUtils;
import net.talletra.ConnectProbe;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import rpc.errors.RemoteException;
import transport.PacketHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the storage service (a server that can't be had here): the app's own wire protocol
 * over plain TCP on port 38088 of the address given at start. It answers the connect probe, takes
 * the session key from the HelloMessage (RSA, with its own key pair, made once per process), reads
 * each request packet (decrypting it with the session key when its header says so) and hands it to
 * the kind registered for its (kind, type) bytes. Kinds live in groups ({@link AccountKinds}...)
 * that register themselves in {@link #StorageStandIn}; they keep what clients send in {@link #store}
 * and serve it back. A request of a kind nobody registered gets a -7 error reply.
 * Start with {@code new StorageStandIn("127.0.0.1").start()}; {@link #certificate()} is the public
 * key the app must read (setting {@code lanladex.server.certificate}, see network.CertificateHolder).
 */
public class StorageStandIn {

	public static final int PORT = 38088;

	/** With -Dlanladex.standin.trace, each request's kind and type bytes are printed. */
	private static final boolean TRACE = Boolean.getBoolean("lanladex.standin.trace");

	/** One request: its payload (after the type byte), and the ways to answer it. */
	public interface Kind {
		void serve(Call call) throws Exception;
	}

	private static AsymmetricCipherKeyPair keys;

	public final Store store = new Store();
	public final TransferKinds transfers;
	public final BillingKinds billing;
	public final ReportKinds reports;
	final MachineKinds machines;
	private final Map<Integer, Kind> kinds = new HashMap<>();
	private final InetAddress address;
	private ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public StorageStandIn(String address) throws IOException {
		this.address = InetAddress.getByName(address);
		AccountKinds.register(this);
		transfers = TransferKinds.register(this);
		MetadataKinds.register(this);
		billing = BillingKinds.register(this);
		reports = ReportKinds.register(this);
		machines = MachineKinds.register(this);
		DeviceKinds.register(this);
	}

	/** Registers the kind that serves requests of this kind byte (the ServerType) and type byte. */
	public final void register(byte kind, byte type, Kind handler) {
		kinds.put(kind << 8 | (type & 0xff), handler);
	}

	static synchronized AsymmetricCipherKeyPair keys() {
		if (keys == null) {
			keys = CryptoUtils.generateKeyPair(2048);
		}
		return keys;
	}

	/** The public half as the app reads it: base64 of the 5-byte header and the X.509 key. */
	public static String certificate() {
		byte[] x509 = CryptoUtils.encodePublicKey((RSAKeyParameters) keys().getPublic());
		ByteBuffer out = ByteBuffer.allocate(x509.length + 5);
		out.put((byte) 1).put((byte) 0).put((byte) 1).putShort((short) x509.length).put(x509);
		return Base64.getEncoder().encodeToString(out.array());
	}

	public StorageStandIn start() throws IOException {
		keys();
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, PORT));
		Thread t = new Thread(this::accept, "storage-standin " + address.getHostAddress());
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Stops listening and closes the clients' connections. */
	public void stop() throws IOException {
		server.close();
		for (Socket client : clients) {
			client.close();
		}
	}

	public String getAddress() {
		return address.getHostAddress();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "storage-standin client " + s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			Connection c = new Connection(s.getOutputStream());
			byte[] probe = new byte[ConnectProbe.requestBytes.length];
			in.readFully(probe);
			if (new String(probe, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("GET ")) {
				transfers.serveHttp(probe, in, c.out);
				return;
			}
			c.out.write(ConnectProbe.expectedReply);
			while (true) {
				int first = in.read();
				if (first < 0) {
					return;
				}
				if (first == (-3 & 0xff) || first == (-20 & 0xff)) {
					continue; // keep-alive
				}
				byte[] head = new byte[17];
				head[0] = (byte) first;
				in.readFully(head, 1, 16);
				PacketHeader header = new PacketHeader(ByteBuffer.wrap(head));
				byte[] body = new byte[header.getLength()];
				in.readFully(body);
				ByteBuffer payload = ByteBuffer.wrap(body);
				header.verifyChecksum(payload);
				boolean encrypted = header.needsAck();
				if (encrypted) {
					payload = c.session.decrypt(payload, header.getSequence());
				}
				byte kind = head[4];
				byte type = header.getMessageType();
				if (kind == -1 && type == -8) {
					c.hello(payload);
					continue;
				}
				// The "needs response" bit (expectsReply): a request sent without a handler
				// gets no reply, as the client tracks none for it.
				Call call = new Call(c, kind, type, header.getSequence(), encrypted, header.expectsReply(), payload);
				payload.get(); // the type byte
				Kind k = kinds.get(kind << 8 | (type & 0xff));
				if (TRACE) {
					System.out.println("storage stand-in: request " + kind + "/" + type + (k == null ? " (no kind)" : ""));
				}
				try {
					if (k == null) {
						throw new RemoteException("storage stand-in: no kind " + kind + "/" + type);
					}
					k.serve(call);
				} catch (RemoteException e) {
					call.fail(e);
				} catch (Exception e) {
					e.printStackTrace();
					call.fail(new RemoteException("storage stand-in: " + e, e));
				}
			}
		} catch (Exception e) {
			if (!server.isClosed()) {
				System.err.println("storage stand-in: connection ended: " + e);
			}
		} finally {
			clients.remove(socket);
		}
	}

	/** One client connection: its output and the session key its HelloMessage carried. */
	static final class Connection {
		final OutputStream out;
		SymmetricKey session;

		Connection(OutputStream out) {
			this.out = out;
		}

		void hello(ByteBuffer payload) throws Exception {
			payload.get(); // the type byte
			byte[] sealed = new byte[payload.remaining()];
			payload.get(sealed);
			ByteBuffer plain = ByteBuffer.wrap(CryptoUtils.rsaDecrypt(
					(RSAKeyParameters) keys().getPrivate(), sealed));
			plain.position(18);
			session = SymmetricKey.deserialize(plain);
		}

		synchronized void send(byte kind, byte type, short sequence, boolean more, boolean encrypted, BufferWriter body) throws IOException {
			ByteBuffer payload = ByteBuffer.allocate(1 << 12);
			while (true) {
				try {
					body.toBytes(payload);
					break;
				} catch (BufferOverflowException e) {
					payload = ByteBuffer.allocate(payload.capacity() * 4);
				}
			}
			payload.flip();
			if (encrypted) {
				payload = session.encrypt(payload, sequence);
			}
			PacketHeader header = new PacketHeader(new Route(kind, type), sequence, more, false, encrypted, payload.slice());
			ByteBuffer packet = ByteBuffer.allocate(17 + payload.remaining());
			header.toBytes(packet);
			packet.put(payload);
			out.write(packet.array());
			out.flush();
		}
	}

	/** The kind and type bytes a reply header carries. */
	private static final class Route extends RoutedMessage {
		private final byte kind;
		private final byte type;

		Route(byte kind, byte type) {
			this.kind = kind;
			this.type = type;
		}

		@Override
		public byte getKind() {
			return kind;
		}

		@Override
		public byte getType() {
			return type;
		}

		@Override
		public boolean isBroadcast() {
			return false;
		}

		@Override
		public PartitionKey getKey() {
			return PartitionKey.ZERO;
		}
	}

	/** A request being served: {@link #in} holds its fields; reply once, or several times with more. */
	public static final class Call {
		private final Connection connection;
		private final byte kind;
		public final byte type;
		private final short sequence;
		private final boolean encrypted;
		private final boolean replies;
		public final ByteBuffer in;

		Call(Connection connection, byte kind, byte type, short sequence, boolean encrypted, boolean replies, ByteBuffer in) {
			this.connection = connection;
			this.replies = replies;
			this.kind = kind;
			this.type = type;
			this.sequence = sequence;
			this.encrypted = encrypted;
			this.in = in;
		}

		/** The last (or only) reply. */
		public void reply(app.common.Message2 message) throws IOException {
			send(message.getType(), false, message);
		}

		/** A reply with the "more replies" bit: the client keeps waiting for the next one. */
		public void more(app.common.Message2 message) throws IOException {
			send(message.getType(), true, message);
		}

		/** The typed error reply (-7) that the request's readError decodes. */
		public void fail(RemoteException error) throws IOException {
			send((byte) -7, false, error);
		}

		private void send(byte replyType, boolean more, BufferWriter body) throws IOException {
			if (replies) {
				connection.send(kind, replyType, sequence, more, encrypted, body);
			}
		}
	}

	/**
	 * Runs the stand-in until killed: {@code main(address)}, by default 127.0.0.1. Alone, it first
	 * registers the message types as the app's start does, to read what clients send.
	 */
	public static void main(String[] args) throws Exception {
		app.report.registry.ReportPacketRegistry.register();
		app.runtime.CacheTypeRegistry.register();
		app.upload2.PacketCodecRegistry.register();
		torrent.cache.CacheMessageFactory.register();
		app.domain.MessageFactory.register();
		app.network.NetworkObjectFactory.register();
		app.reports.ReportMessageFactory.register();
		client.session.MessageRegistry.register();
		com.lanladex.device.CapabilityFactory.register();
		app.domain.FirstMessageFactory.register();
		StorageStandIn s = new StorageStandIn(args.length > 0 ? args[0] : "127.0.0.1").start();
		System.out.println("storage stand-in on " + s.getAddress() + ":" + PORT);
		System.out.println("-Dlanladex.server.proxy=" + s.getAddress() + " -Dlanladex.server.proxy.allowedport=" + PORT
				+ " -Dlanladex.server.certificate=" + certificate() + " -Dlanladex.serverAddresses.blockproxy=testnet1/" + s.getAddress());
		Thread.currentThread().join();
	}
}
