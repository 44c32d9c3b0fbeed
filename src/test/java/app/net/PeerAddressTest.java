package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class PeerAddressTest {

	private static byte[] masked(int type, byte[] ip, int port) {
		ByteBuffer out = ByteBuffer.allocate(1 + ip.length + 2);
		out.put((byte) type);
		for (byte b : ip) {
			out.put((byte) (b ^ 0xB3));
		}
		out.putShort((short) port);
		return out.array();
	}

	private static void roundTrip(int type, byte[] ip, int port) throws Exception {
		byte[] wire = masked(type, ip, port);
		PeerAddress peer = PeerAddress.read(ByteBuffer.wrap(wire));
		assertEquals(new InetSocketAddress(InetAddress.getByAddress(ip), port), peer.toSocketAddress());

		ByteBuffer out = ByteBuffer.allocate(32);
		peer.write(out);
		assertArrayEquals(wire, Arrays.copyOf(out.array(), out.position()));
	}

	@Test
	public void maskedAddressesAndUnsignedPortsReadAndWriteBack() throws Exception {
		roundTrip(1, new byte[] {127, 0, 0, 1}, 65535);
		roundTrip(2, InetAddress.getByName("::1").getAddress(), 38088);
	}
}
