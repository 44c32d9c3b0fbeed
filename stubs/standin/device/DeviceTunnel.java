// Stand-in for the storage device's remote-access port (part of the device stand-in): the secure
// tunnel's hello (the user's certificate checked against the storage service's key, the session
// key sent under the user's key, the reply signed with the device's own key), then AES on both
// directions and the muxer: slot 0 carries the admin messages (start, connect to a port of the
// device, disconnect, close), the other slots the bytes of one connection to that port. The
// project's own TLV serializers, frame codecs and muxer codecs read and write it.
package standin.device;

import app.certificate.ByteBlob;

import com.lanladex.roof.client.remoteaccess.MarkerLenTLVDecoder;
import com.lanladex.roof.client.remoteaccess.MarkerLenTLVEncoder;
import com.lanladex.roof.client.remoteaccess.RemoteAccessSerializer;
import com.lanladex.roof.client.remoteaccess.muxer.MuxerDecoder;
import com.lanladex.roof.client.remoteaccess.muxer.MuxerEncoder;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Close;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Connect;
import com.lanladex.roof.client.remoteaccess.muxer.messages.ConnectReply;
import com.lanladex.roof.client.remoteaccess.muxer.messages.DataMessage;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Disconnect;
import com.lanladex.roof.client.remoteaccess.muxer.messages.DisconnectReply;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Start;
import com.lanladex.roof.client.remoteaccess.muxer.messages.StartReply;
import com.lanladex.roof.client.remoteaccess.tunnel.EncryptionHandler;
import com.lanladex.roof.client.remoteaccess.tunnel.SecureTunnelEncryptionStartMessage;
import com.lanladex.roof.client.remoteaccess.tunnel.SecureTunnelHelloReply;
import com.lanladex.roof.client.remoteaccess.tunnel.SecureTunnelHelloRequest;
import com.lanladex.roof.client.remoteaccess.EncodedX509CertificateSerializer;
import com.lanladex.roof.client.serialization.ByteTagSerializer;
import com.lanladex.roof.client.serialization.FourByteTagSerializer;
import com.lanladex.roof.client.serialization.TLVMessage;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;
import com.lanladex.roof.client.serialization.TLVObjectSerializer;

import app.lock.request.SignatureTypeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.concurrent.Callable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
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
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

import standin.storage.DeviceKinds;

final class DeviceTunnel {

	private final DeviceStandIn device;
	private final KeyPair keys;
	private final byte[] certificate;
	private final ServerBootstrap bootstrap = new ServerBootstrap(
			new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
	private final ChannelGroup channels = new DefaultChannelGroup();

	DeviceTunnel(DeviceStandIn device) throws Exception {
		this.device = device;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		certificate = DeviceKinds.issue(device.name, keys.getPublic());
		TLVMessageSerializer tunnel = RemoteAccessSerializer.getSecureTunnelSerializer();
		bootstrap.setPipelineFactory(() -> Channels.pipeline(new Decoder(), new Encrypter(), new MuxerDecoder(),
				new MuxerEncoder(), new MarkerLenTLVEncoder((byte) 94, tunnel, -1), new Session()));
	}

	/** Listens on a free port of the device's address and returns where. */
	InetSocketAddress bind() {
		Channel server = bootstrap.bind(new InetSocketAddress(device.address, 0));
		channels.add(server);
		return (InetSocketAddress) server.getLocalAddress();
	}

	void close() {
		channels.close().awaitUninterruptibly();
		bootstrap.releaseExternalResources();
	}

	/** AES-256-CBC with the key and vector that the project's tunnel derives from the session key. */
	static BufferedBlockCipher cipher(byte[] key, boolean encrypt) throws Exception {
		return EncryptionHandler.createAESCipher(EncryptionHandler.initializeKeyParameters(key, null), encrypt);
	}

	static ChannelBuffer process(BufferedBlockCipher cipher, ChannelBuffer in) {
		byte[] data = new byte[in.readableBytes()];
		in.readBytes(data);
		byte[] out = new byte[cipher.getUpdateOutputSize(data.length)];
		int n = cipher.processBytes(data, 0, data.length, out, 0);
		return ChannelBuffers.wrappedBuffer(out, 0, n);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A message of the project's that has no constructor for its fields. */
	static <T> T message(Class<T> type, Object... namesAndValues) throws Exception {
		T m = type.getDeclaredConstructor().newInstance();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Field f = type.getDeclaredField((String) namesAndValues[i]);
			f.setAccessible(true);
			f.set(m, namesAndValues[i + 1]);
		}
		return m;
	}

	/**
	 * Reads a message that only the client's side writes (it has no constructor for the
	 * project's serializer to read it with): its fields go into an instance made by the given one.
	 */
	static final class Incoming extends TLVObjectSerializer {
		private final Callable<Object> create;
		private final TLVMessageSerializer.TagSerializer tags;

		Incoming(Class<?> type, TLVMessageSerializer.TagSerializer tags, Callable<Object> create) {
			super(type, false, tags instanceof ByteTagSerializer ? type.getAnnotation(TLVMessage.class).byteTag()
					: TLVMessageSerializer.getTag(type.getAnnotation(TLVMessage.class).value()), tags);
			this.create = create;
			this.tags = tags;
		}

		@Override
		public Object read(ChannelBuffer buffer) throws IllegalAccessException, InstantiationException,
				NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException,
				SignatureException, CertificateException, SignatureTypeMessage {
			tags.readTag(buffer);
			try {
				Object m = create.call();
				for (TLVField field : getChildFields()) {
					readField(buffer, m, field);
				}
				return m;
			} catch (Exception e) {
				throw new InstantiationException(e.toString());
			}
		}
	}

	/** The client's hello and encryption start, on the device's side. */
	static TLVMessageSerializer incoming() {
		ByteTagSerializer tags = new ByteTagSerializer();
		TLVMessageSerializer serializer = new TLVMessageSerializer(tags);
		serializer.addCustomSerializer(new EncodedX509CertificateSerializer());
		return add(serializer,
				new Incoming(SecureTunnelHelloRequest.class, tags, () -> new SecureTunnelHelloRequest((byte) 0, null, null)),
				new Incoming(SecureTunnelEncryptionStartMessage.class, tags, () -> new SecureTunnelEncryptionStartMessage(null)));
	}

	/** The client's admin messages, on the device's side. */
	static TLVMessageSerializer incomingAdmin() {
		FourByteTagSerializer tags = new FourByteTagSerializer();
		TLVMessageSerializer serializer = new TLVMessageSerializer(tags);
		serializer.addMessageClass(Disconnect.class);
		serializer.addMessageClass(Close.class);
		return add(serializer, new Incoming(Start.class, tags, () -> new Start(0, 0, 0)),
				new Incoming(Connect.class, tags, () -> new Connect(0, (short) 0, 0, null)));
	}

	private static TLVMessageSerializer add(TLVMessageSerializer serializer, Incoming... incoming) {
		for (Incoming in : incoming) {
			serializer.addCustomSerializer(in);
			serializer.addFields(in);
			serializer.addMessageClass(in.getType());
		}
		return serializer;
	}

	/**
	 * The tunnel's frames until the encryption starts, then the decrypted bytes; what arrived
	 * behind the last frame is decrypted too.
	 */
	static final class Decoder extends MarkerLenTLVDecoder {
		BufferedBlockCipher decrypt;

		Decoder() {
			super((byte) 94, incoming(), -1);
		}

		@Override
		protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {
			if (decrypt != null) {
				return buf.readable() ? process(decrypt, buf) : null;
			}
			return buf.readableBytes() < 3 ? null : super.decode(ctx, channel, buf);
		}
	}

	/** Encrypts what goes out once the encryption has started. */
	static final class Encrypter extends OneToOneEncoder {
		BufferedBlockCipher encrypt;

		@Override
		protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) {
			return encrypt != null && msg instanceof ChannelBuffer ? process(encrypt, (ChannelBuffer) msg) : msg;
		}
	}

	/** The admin channel's frames, as the project's muxer reads them. */
	static final class AdminDecoder extends MarkerLenTLVDecoder {
		AdminDecoder() {
			super((byte) 70, incomingAdmin(), -4, true);
		}

		Object next(ChannelBuffer in) throws Exception {
			return in.readableBytes() < 3 ? null : decode(null, null, in);
		}
	}

	/** The admin channel's frames, as the project's muxer writes them, on slot 0. */
	static final class AdminEncoder extends MarkerLenTLVEncoder {
		AdminEncoder() {
			super((byte) 70, RemoteAccessSerializer.getMuxerAdminSerializer(), -4, true);
		}

		DataMessage frame(Object message) throws Exception {
			return new DataMessage((byte) 0, (ChannelBuffer) encode(null, null, message));
		}
	}

	/** One client: its hello, then its muxer slots. */
	final class Session extends SimpleChannelUpstreamHandler {
		private byte[] random;
		private byte[] key;
		private final AdminDecoder adminDecoder = new AdminDecoder();
		private final AdminEncoder admin = new AdminEncoder();
		private final ChannelBuffer adminIn = ChannelBuffers.dynamicBuffer();
		private final Map<Byte, Socket> slots = new ConcurrentHashMap<Byte, Socket>();
		private byte nextSlot = 1;

		@Override
		public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
			channels.add(e.getChannel());
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			for (Socket s : slots.values()) {
				s.close();
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			e.getChannel().close();
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			Object m = e.getMessage();
			Channel ch = e.getChannel();
			if (m instanceof SecureTunnelHelloRequest) {
				hello(ch, (SecureTunnelHelloRequest) m);
			} else if (m instanceof SecureTunnelEncryptionStartMessage) {
				Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte[][] keyIv = EncryptionHandler.EVP_BytesToKey(32, 16, MessageDigest.getInstance("SHA1"), null, key, 5);
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
				if (!Arrays.equals(random, aes.doFinal((byte[]) field(m, "encryptedRandom")))) {
					ch.close();
					return;
				}
				ch.getPipeline().remove(MarkerLenTLVEncoder.class);
				ch.getPipeline().get(Encrypter.class).encrypt = cipher(key, true);
				ch.getPipeline().get(Decoder.class).decrypt = cipher(key, false);
			} else if (m instanceof DataMessage) {
				DataMessage data = (DataMessage) m;
				if (data.getSlot() == 0) {
					adminIn.writeBytes(data.getBuffer());
					for (Object a; (a = adminDecoder.next(adminIn)) != null;) {
						admin(ch, a);
					}
					adminIn.discardReadBytes();
				} else if (slots.containsKey(data.getSlot())) {
					ChannelBuffer b = data.getBuffer();
					b.readBytes(slots.get(data.getSlot()).getOutputStream(), b.readableBytes());
				}
			}
		}

		/** The user's certificate must come from the storage service; the session key goes under its key. */
		private void hello(Channel ch, SecureTunnelHelloRequest request) throws Exception {
			random = (byte[]) field(request, "random");
			X509Certificate user = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(((ByteBlob) field(request, "cert")).getData()));
			user.checkValidity();
			user.verify(device.issuerKey);
			key = new byte[32];
			SecureRandom rnd = new SecureRandom();
			rnd.nextBytes(key);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, user.getPublicKey());
			byte[] own = new byte[32];
			rnd.nextBytes(own);
			SecureTunnelHelloReply reply = message(SecureTunnelHelloReply.class, "status", 0, "version", (byte) 1,
					"random", own, "cert", new ByteBlob(certificate), "keyc", rsa.doFinal(key));
			ChannelBuffer signed = ChannelBuffers.dynamicBuffer();
			RemoteAccessSerializer.getSecureTunnelSerializer().writeMessage(reply, signed);
			signed.skipBytes(1);
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			byte[] bytes = new byte[signed.readableBytes()];
			signed.readBytes(bytes);
			signer.update(bytes);
			Field sign = SecureTunnelHelloReply.class.getDeclaredField("signature");
			sign.setAccessible(true);
			sign.set(reply, signer.sign());
			ch.write(reply);
		}

		private void admin(Channel ch, Object m) throws Exception {
			if (m instanceof Start) {
				send(ch, admin.frame(message(StartReply.class, "status", 0, "server", 1, "serverVersion", 1)));
			} else if (m instanceof Connect) {
				int port = (Short) field(m, "port") & 0xffff;
				Socket s = new Socket(device.address, port);
				byte slot = nextSlot++;
				slots.put(slot, s);
				send(ch, admin.frame(message(ConnectReply.class, "status", 0, "slot", (short) slot, "requestId",
						field(m, "requestId"))));
				Thread pump = new Thread(() -> pump(ch, slot, s), "device tunnel slot " + slot);
				pump.setDaemon(true);
				pump.start();
			} else if (m instanceof Disconnect) {
				byte slot = (byte) ((Disconnect) m).getSlot();
				Socket s = slots.remove(slot);
				if (s != null) {
					s.close();
				}
				send(ch, admin.frame(new DisconnectReply(slot, s != null ? 0 : 1)));
			} else if (m instanceof Close) {
				ch.close();
			}
		}

		/**
		 * The slots' pumps and the admin answers share one cipher stream: each message is
		 * encrypted and queued in one go.
		 */
		private synchronized void send(Channel ch, Object message) {
			ch.write(message);
		}

		/** The device port's bytes back through the slot. */
		private void pump(Channel ch, byte slot, Socket s) {
			byte[] buf = new byte[MuxerEncoder.MAX_PAYLOAD_SIZE];
			try (InputStream in = s.getInputStream()) {
				for (int n; (n = in.read(buf)) > 0;) {
					send(ch, new DataMessage(slot, ChannelBuffers.copiedBuffer(buf, 0, n)));
				}
			} catch (Exception closed) {
			}
		}
	}
}
