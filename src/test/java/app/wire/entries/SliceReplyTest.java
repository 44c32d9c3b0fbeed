package app.wire.entries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import app.access.ElementKey;
import org.junit.Test;
import protocol.messages.AcknowledgementHandler;
import protocol.messages.ByteSlice;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

/**
 * A type 6 request decodes its reply as a type 7 slice container and hands the slice on.
 */
public class SliceReplyTest {

	private static final class Received implements AcknowledgementHandler {
		ByteSlice slice;
		int calls;

		@Override
		public void elementRemoved(ByteSlice data) {
			slice = data;
			calls++;
		}

		@Override
		public void onProtocolError(RemoteException e) {
			throw new AssertionError(e);
		}

		@Override
		public void onConnectionError(ChainedIOException e) {
			throw new AssertionError(e);
		}
	}

	private static Received replyTo(ByteContainerSeven reply) {
		ByteBuffer buffer = ByteBuffer.allocate(64);
		reply.toBytes(buffer);
		buffer.flip();
		KeyPairIntElement request = new KeyPairIntElement(new ElementKey(1, 2, (byte) 3), null, 4);
		Received received = new Received();
		request.createResponse(buffer).handle(received);
		assertEquals("the whole reply is read", 0, buffer.remaining());
		return received;
	}

	@Test
	public void theSliceAndItsAbsenceComeThrough() {
		Received received = replyTo(new ByteContainerSeven(new ByteSlice(new byte[] {9, 8, 7})));
		assertEquals(1, received.calls);
		ByteBuffer bytes = received.slice.toByteBuffer();
		byte[] copy = new byte[bytes.remaining()];
		bytes.get(copy);
		assertArrayEquals(new byte[] {9, 8, 7}, copy);

		received = replyTo(new ByteContainerSeven((ByteSlice) null));
		assertEquals(1, received.calls);
		assertNull(received.slice);
	}
}
