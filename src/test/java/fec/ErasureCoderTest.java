package fec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.Packet;
import java.util.Random;
import org.junit.Test;

public class ErasureCoderTest {

	private static byte[][] sourceBlocks() {
		Random random = new Random(7);
		byte[][] blocks = new byte[32][1024];
		for (byte[] block : blocks) {
			random.nextBytes(block);
		}
		return blocks;
	}

	/** Extra blocks (index 32 and up) stand in for lost base blocks, as BlockCodec decodes them. */
	@Test
	public void lostBaseBlocksAreRebuiltFromExtraBlocks() {
		ErasureCoder coder = new ErasureCoder();
		byte[][] blocks = sourceBlocks();
		Packet[] source = new Packet[32];
		for (int i = 0; i < 32; i++) {
			source[i] = new Packet(blocks[i].clone());
		}
		int[] wanted = {32, 40, 255};
		Packet[] extra = new Packet[wanted.length];
		for (int i = 0; i < wanted.length; i++) {
			extra[i] = new Packet(new byte[1024]);
		}
		coder.encode(source, extra, wanted);

		// Base blocks 3, 17 and 31 are lost; the extra blocks take their slots.
		int[] lost = {3, 17, 31};
		Packet[] row = new Packet[32];
		int[] index = new int[32];
		for (int i = 0; i < 32; i++) {
			row[i] = new Packet(blocks[i].clone());
			index[i] = i;
		}
		for (int i = 0; i < lost.length; i++) {
			row[lost[i]] = extra[i];
			index[lost[i]] = wanted[i];
		}
		coder.decode(row, index);

		for (int i = 0; i < 32; i++) {
			assertEquals(i, index[i]);
			assertArrayEquals("block " + i, blocks[i], row[i].data);
		}
	}
}
