package wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class Value2Test {

	private static byte[] encode(Value2 value) {
		ByteBuffer out = ByteBuffer.allocate(64);
		value.writeTo(out);
		return Arrays.copyOf(out.array(), out.position());
	}

	private static Value2 decode(byte... bytes) {
		ByteBuffer in = ByteBuffer.wrap(bytes);
		Value2 value = Value2.readFrom(in);
		assertEquals("every byte of the item is read", 0, in.remaining());
		return value;
	}

	@Test
	public void everyTaggedValueWritesBackTheBytesItWasReadFrom() {
		byte[][] items = {
			{0, 1},
			{1, -5},
			{2, 1, 2},
			{3, 0, 0, 1, 0},
			{4, 0, 0, 0, 0, 0, 0, 0, 7},
			{5, 63, -128, 0, 0},
			{6, 63, -16, 0, 0, 0, 0, 0, 0},
			{7, 0, 0, 0, 2, -61, -87},
			{8, 0, 0, 0, 3, 9, 8, 7},
		};
		for (byte[] item : items) {
			assertArrayEquals("tag " + item[0], item, encode(decode(item)));
		}
		assertEquals("\u00e9", decode(items[7]).value);
		assertEquals(Integer.valueOf(256), decode(items[3]).value);
	}

	@Test
	public void nullIsTheSharedNullValueAndWritesItsTag() {
		assertSame(Value2.NULL, decode((byte) 64));
		assertArrayEquals(new byte[] {64}, encode(Value2.NULL));
		assertNotEquals(Value2.NULL, decode(3, 0, 0, 0, 0));
	}

	@Test
	public void byteArraysCompareByContent() {
		Value2 first = decode(8, 0, 0, 0, 2, 1, 2);
		Value2 second = decode(8, 0, 0, 0, 2, 1, 2);
		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
		assertNotEquals(first, decode(8, 0, 0, 0, 2, 1, 3));
	}

	@Test
	public void unknownTagsAndTypesAreRefused() {
		try {
			decode((byte) 9);
			fail("tag 9 has no type");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("9"));
		}
		Value2 value = decode(3, 0, 0, 0, 1);
		value.value = new Object();
		ByteBuffer out = ByteBuffer.allocate(8);
		try {
			value.writeTo(out);
			fail("an Object has no tag");
		} catch (RuntimeException e) {
			assertEquals("nothing is written for it", 0, out.position());
		}
	}

	private static Value2 decode(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			b[i] = (byte) bytes[i];
		}
		return decode(b);
	}
}
