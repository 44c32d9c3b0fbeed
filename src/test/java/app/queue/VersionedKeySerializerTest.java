package app.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.access.ElementKey;

import java.nio.ByteBuffer;

import org.junit.Test;

public class VersionedKeySerializerTest {

	private static int version(byte[] b) {
		return ByteBuffer.wrap(b, b.length - 4, 4).getInt();
	}

	@Test
	public void advancedKeyRoundTripsWithNextVersionAndLeavesOriginalUnchanged() {
		VersionedKeySerializer codec = new VersionedKeySerializer();
		VersionedKey first = new VersionedKey(ElementKey.ROOT_KEY);
		VersionedKey next = first.advance(ElementKey.OWNER_KEY);

		byte[] encoded = codec.encode(next);
		byte[] padded = new byte[encoded.length + 2];
		System.arraycopy(encoded, 0, padded, 2, encoded.length);
		VersionedKey decoded = (VersionedKey) codec.decode(padded, 2);

		assertArrayEquals(encoded, decoded.serialize());
		assertEquals(ElementKey.OWNER_KEY, decoded.key);
		assertEquals(1, version(encoded));
		assertEquals(0, version(first.serialize()));
	}
}
