package transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import app.access.ElementKey;
import app.wire.entries.SingleKeyElement;
import org.junit.Test;

/**
 * A request's packet header is written in front of its payload and read back on the other side;
 * a damaged header or payload is refused.
 */
public class PacketHeaderTest {

	@Test
	public void headerReadsBackAndDamageIsDetected() throws Exception {
		SingleKeyElement request = new SingleKeyElement(new ElementKey(5, 6, (byte) 11));
		ByteBuffer payload = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5});
		PacketHeader written = new PacketHeader(request, (short) 42, true, false, true, payload);

		ByteBuffer wire = ByteBuffer.allocate(64);
		written.toBytes(wire);
		wire.flip();
		PacketHeader read = new PacketHeader(wire.duplicate());
		assertEquals(42, read.getSequence());
		assertEquals(5, read.getLength());
		assertEquals(request.getType(), read.getMessageType());
		assertEquals(request.getKey().getPartitionKey(), read.getPartition().getPartitionKey());
		assertTrue(read.expectsReply());
		assertTrue(read.needsAck());
		read.verifyChecksum(payload.duplicate());

		try {
			read.verifyChecksum(ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 6}));
			fail("a changed payload byte");
		} catch (ChecksumException expected) {
		}
		ByteBuffer damaged = wire.duplicate();
		damaged.put(2, (byte) (damaged.get(2) + 1));
		try {
			new PacketHeader(damaged);
			fail("a changed header byte");
		} catch (ChecksumException expected) {
		}
	}
}
