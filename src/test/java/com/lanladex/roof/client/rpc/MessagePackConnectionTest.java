package com.lanladex.roof.client.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanladex.roof.authentication.exceptions.NotAllowedException;
import com.lanladex.roof.capabilities.IRpcConnection;
import com.lanladex.roof.client.JavaRoofClientFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

public class MessagePackConnectionTest {

	/**
	 * A device on loopback: swaps the protocol version, lists two capabilities and refuses every
	 * login with the device's "not allowed" code.
	 */
	private static void serve(ServerSocket server) throws Exception {
		try (Socket s = server.accept()) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			out.writeInt(ProtocolInitializationHandler.PROTOCOL_VERSION);
			out.flush();
			in.readInt();
			MessagePack msgpack = new MessagePack();
			Unpacker requests = msgpack.createUnpacker(in);
			Packer replies = msgpack.createPacker(out);
			while (true) {
				Value request = requests.readValue();
				Value id = request.asArrayValue().get(1);
				String method = request.asArrayValue().get(2).asRawValue().getString();
				if (method.equals("0:capabilities")) {
					replies.write(Arrays.asList(1, id, null, Arrays.asList("fileio", "nas_config")));
				} else {
					replies.write(Arrays.asList(1, id, 3002, null));
				}
				out.flush();
			}
		}
	}

	@Test
	public void callsGoOutAfterTheVersionSwapAndDeviceErrorsComeBackAsTheirExceptions() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread device = new Thread() {
			@Override
			public void run() {
				try {
					serve(server);
				} catch (Exception e) {
					// the client went away
				}
			}
		};
		device.start();
		JavaRoofClientFactory factory = new JavaRoofClientFactory();
		try {
			IRpcConnection connection = factory.createRpcConnection();
			connection.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()), 5000);
			assertEquals(Arrays.asList("fileio", "nas_config"), connection.getCapabilities());
			try {
				connection.authenticate("admin", "secret");
				fail();
			} catch (NotAllowedException expected) {
			}
			connection.disposeNative();
		} finally {
			factory.dispose();
			server.close();
		}
	}
}
