package app.cache2;

import app.block.Block;
import app.cache.codec.Codec;

public class BlockSerializer implements Codec {

	@Override
	public final Object decode(final byte[] data, final int off) {
		// Only whole arrays are decoded.
		assert off == 0;
		// Zero bytes decode back to the shared EMPTY instance, which matches encode.
		return data.length == 0 ? Block.EMPTY : new Block(data);
	}
	
	@Override
	public final byte[] encode(final Object entry) {
		final Block block = (Block)entry;
		// the empty block is stored as zero bytes
		return block == Block.EMPTY ? new byte[0] : block.getData();
	}

}
