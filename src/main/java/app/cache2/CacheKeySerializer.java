/*
 * Converts a CacheKey to and from bytes for the disk store, using a 21-byte buffer that holds the
 * piece key and then the index.
 */
package app.cache2;

import app.cache.codec.Codec;

import java.nio.ByteBuffer;

public final class CacheKeySerializer implements Codec {

	@Override
	public final Object decode(final byte[] data, final int off) {
		// Decodes from off to the end of the array.
		return new CacheKey(ByteBuffer.wrap(data, off, data.length - off));
	}
	
	@Override
	public final byte[] encode(final Object entry) {
		final CacheKey key = (CacheKey)entry;
		final ByteBuffer to = ByteBuffer.allocate(21);
		key.key.write(to);
		to.put(key.index);
		return to.array();
	}


}
